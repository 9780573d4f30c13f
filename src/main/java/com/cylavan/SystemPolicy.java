package com.cylavan;

public final class SystemPolicy {
    /**
     * Bit masks within m_dwProtectFlags and m_dwAlertFlags. Each setter changes only its own bit,
     * so other bits read by readGuts are written back unchanged. For example, flags 0x120 have
     * both bit 5 (0x20) and bit 8 (0x100) set.
     */
    private static final int PROTECT_SKIP_PRIVILEGES_CHECK = (1 << 5);
    private static final int PROTECT_STRONG_PASSWORD_RULES = (1 << 8);
    private static final int ALERT_BY_EMAIL = (1 << 1);
    
    /**
     * Set only by the constructor. It is not part of readGuts or writeGuts, but isEqualTo and the
     * copy constructor include it.
     */
    private boolean m_bSkipOwnership;
    
    /**
     * Every value is zero until readGuts runs. Zero means ALLOW_BLANK_PASSWORDS for the length and
     * SECURITYLOG_AUTOPURGE_NEVER for the purge days.
     */
    private int m_dwProtectFlags          = 0;
    private int m_nMinPasswordLength      = 0;
    private int m_nPasswordValidityLength = 0;
    private int m_nFailedLoginLimit       = 0;
    private int m_nFailedLoginLockout     = 0;
    private int m_dwAlertFlags            = 0;
    private int m_dwAuditSuccess          = 0;
    private int m_dwAuditFailure          = 0; 
    private int m_nSecLogAutoPurgeDays    = 0; 
    
    public final static int ALLOW_BLANK_PASSWORDS        = 0; 
    /**
     * Integer.MAX_VALUE is the sentinel for "no limit" or "forever" and is stored as is.
     */
    public final static int PASSWORDS_NEVER_EXPIRE       = Integer.MAX_VALUE;
    public final static int FAILED_LOGIN_NO_LIMIT        = Integer.MAX_VALUE; 
    public final static int LOCKOUT_FOREVER              = Integer.MAX_VALUE; 
    public final static int SECURITYLOG_AUTOPURGE_NEVER  = 0; 
    public final static int SECURITYLOG_AUTOPURGE_DEFAULT = 180;
    
    SystemPolicy(boolean bSkipOwnership){
        m_bSkipOwnership = bSkipOwnership;
    }
    
    /**
     * Copies every field, including the audit flags, which have no accessors. A null copySrc
     * throws NullPointerException on the first dereference.
     */
    public SystemPolicy(SystemPolicy copySrc) {
        this(copySrc.m_bSkipOwnership);
        this.m_dwProtectFlags          = copySrc.m_dwProtectFlags;
        this.m_nMinPasswordLength      = copySrc.m_nMinPasswordLength;
        this.m_nPasswordValidityLength = copySrc.m_nPasswordValidityLength;
        this.m_nFailedLoginLimit       = copySrc.m_nFailedLoginLimit;
        this.m_nFailedLoginLockout     = copySrc.m_nFailedLoginLockout;
        this.m_dwAlertFlags            = copySrc.m_dwAlertFlags;
        this.m_dwAuditSuccess          = copySrc.m_dwAuditSuccess;
        this.m_dwAuditFailure          = copySrc.m_dwAuditFailure;
        this.m_nSecLogAutoPurgeDays    = copySrc.m_nSecLogAutoPurgeDays;
    }
    
    public SystemPolicy copy() {
        return new SystemPolicy(this);
    }
    
    /*
     * Compares the SystemPolicy to the specified rhs 
     *
     * @return true if the SystemPolicy is equal to 
     *         the SystemPolicy rhs, otherwise false 
     */
    public boolean isEqualTo(SystemPolicy rhs)  {
        if(this == rhs) 
            return true; 
        
        if(null == rhs) 
            return false;
        
        // Every field is compared, including the audit flags, which have no public accessors.
        if(m_bSkipOwnership != rhs.m_bSkipOwnership) 
            return false;
        
        if(m_dwProtectFlags != rhs.m_dwProtectFlags) 
            return false;
        
        if(m_nMinPasswordLength != rhs.m_nMinPasswordLength) 
            return false;
        
        if( m_nPasswordValidityLength != rhs.m_nPasswordValidityLength) 
            return false;
        
        if(m_nFailedLoginLimit != rhs.m_nFailedLoginLimit) 
            return false;
        
        if(m_nFailedLoginLockout != rhs.m_nFailedLoginLockout) 
            return false;
        
        if(m_dwAlertFlags != rhs.m_dwAlertFlags) 
            return false;
        
        if(m_dwAuditSuccess != rhs.m_dwAuditSuccess) 
            return false;
        
        if(m_dwAuditFailure != rhs.m_dwAuditFailure) 
            return false;
        
        if(m_nSecLogAutoPurgeDays != rhs.m_nSecLogAutoPurgeDays) 
            return false;
        
        return true;
    }
    
    /**
     * Gets whether the group privileges check is skipped.
     *
     * @return true if the group privileges check is skipped, false otherwise 
     */
    public boolean getSkipGroupPrivilegesCheck(){
        return (0 != (PROTECT_SKIP_PRIVILEGES_CHECK & m_dwProtectFlags));
    }
    
    /**
     * Sets whether the group privileges check is skipped.
     *
     * @param bool true to skip the group privileges check, false otherwise 
     */
    public void setSkipGroupPrivilegesCheck(boolean bool){
        if(bool) {
            m_dwProtectFlags |= PROTECT_SKIP_PRIVILEGES_CHECK;
        } else {
            // Clears only this bit and leaves the other protect flags as they were.
            m_dwProtectFlags &= ~PROTECT_SKIP_PRIVILEGES_CHECK;
        }
    }
    
    /**
     * Gets whether strong password rules are enforced.
     *
     * @return true if strong passwords are required, false otherwise 
     */
    public boolean getStrongPasswordRulesEnforced() {
        return (0 != (PROTECT_STRONG_PASSWORD_RULES & m_dwProtectFlags));
    }
    
    /**
     * Sets whether strong password rules are enforced.
     *
     * @param bool true if strong passwords are required, false otherwise 
     */
    public void setStrongPasswordRulesEnforced(boolean bool) {
        if(bool) {
            m_dwProtectFlags |= PROTECT_STRONG_PASSWORD_RULES;
        } else {
            m_dwProtectFlags &= ~PROTECT_STRONG_PASSWORD_RULES;
        }
    }
    
    /** 
     * Gets the minimum length allowed for passwords. A length of 
     * zero indicates no minimum length. 
     */ 
    public int getMinimumPasswordLength(){   
        return m_nMinPasswordLength;
    }

    /** 
     * Sets the minimum length allowed for passwords. A length of 
     * zero indicates no minimum length. 
     */ 
    public void setMinimumPasswordLength(int len){   
        m_nMinPasswordLength = len;
    }

    /** 
     * Gets the password expiration period. A value of 
     * PASSWORDS_NEVER_EXPIRE indicates that passwords never expire. 
     */ 
    public int getPasswordExpirationPeriod(){   
        return m_nPasswordValidityLength;
    }
    
    /** 
     * Sets the password expiration period. A value of 
     * PASSWORDS_NEVER_EXPIRE indicates that passwords never expire. 
     */ 
    public void setPasswordExpirationPeriod(int len){   
        m_nPasswordValidityLength = len;
    }
    
    /** 
     * Gets the maximum number of failed login attempts allowed. If FAILED_LOGIN_NO_LIMIT, 
     * then any number of tries is allowed. 
     */ 
    public int getFailedLoginLimit(){   
        return m_nFailedLoginLimit; 
    }
    
    /** 
     * Sets the maximum number of failed login attempts allowed. If FAILED_LOGIN_NO_LIMIT, 
     * then any number of tries is allowed. 
     */ 
    public void setFailedLoginLimit(int limit){   
        m_nFailedLoginLimit = limit;
    }
    

    /** 
     * Gets the lockout length. If LOCKOUT_FOREVER, the user will stay 
     * locked out until an administrator unlocks them. 
     */ 
    public int getFailedLoginLockout(){   
        return m_nFailedLoginLockout; 
    }
    
    /** 
     * Sets the lockout length. If LOCKOUT_FOREVER, the user will stay 
     * locked out until an administrator unlocks them. 
     */ 
    public void setFailedLoginLockout(int lockout){   
        m_nFailedLoginLockout = lockout;
    }
    
    /**
     * Gets whether notification by email is enabled.
     *
     * @return true if notification is sent by email. 
     */
    public boolean getNotifyByEmail(){
        return 0 != (ALERT_BY_EMAIL & m_dwAlertFlags );
    }
    
    /**
     * Sets whether notification by email is enabled.
     *
     * @param bool true if notification should be sent by email. 
     */
    public void setNotifyByEmail(boolean bool){
        if(bool) {
           m_dwAlertFlags |= ALERT_BY_EMAIL;
        } else {
           m_dwAlertFlags &= ~ALERT_BY_EMAIL;
        }
    }

    /** 
     * Gets the number of days that the security log is stored.
     * If 0, the log is never purged.
     */ 
    public int getSecurityLogAutoPurgeDays(){   
        return m_nSecLogAutoPurgeDays;
    }
    
    /** 
     * Sets the maximum number of days that the security log is stored.
     * If 0, the log is never purged.
     */ 
    public void setSecurityLogAutoPurgeDays(int days){   
        m_nSecLogAutoPurgeDays = days;
    }

    /**
     * Nine ints, read in exactly the order writeGuts writes them. Reordering either method breaks
     * the round trip.
     */
    protected void readGuts(Command cmd) throws java.io.IOException {
        m_dwProtectFlags          = cmd.readInt();     
        m_nMinPasswordLength      = cmd.readInt();     
        m_nPasswordValidityLength = cmd.readInt();     
        m_nFailedLoginLimit       = cmd.readInt();     
        m_nFailedLoginLockout     = cmd.readInt();     
        m_dwAlertFlags            = cmd.readInt();     
        m_dwAuditSuccess          = cmd.readInt();     
        m_dwAuditFailure          = cmd.readInt();     
        m_nSecLogAutoPurgeDays    = cmd.readInt();
    }

    protected void writeGuts(Command cmd) throws java.io.IOException {
        cmd.writeInt(m_dwProtectFlags          );     
        cmd.writeInt(m_nMinPasswordLength      );     
        cmd.writeInt(m_nPasswordValidityLength );     
        cmd.writeInt(m_nFailedLoginLimit       );     
        cmd.writeInt(m_nFailedLoginLockout     );     
        cmd.writeInt(m_dwAlertFlags            );     
        cmd.writeInt(m_dwAuditSuccess          );     
        cmd.writeInt(m_dwAuditFailure          );     
        cmd.writeInt(m_nSecLogAutoPurgeDays    );    
    }
}
