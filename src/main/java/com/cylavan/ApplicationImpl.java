/*
 * Builds a one-line description of the running Java virtual machine from system properties.
 * getJavaDescription picks the format by vendor: when the vendor starts with "sun microsystems", a
 * HotSpot client VM gives "JVM " plus the version, and other VMs from that vendor give name and
 * version; any other vendor also includes the vendor. The helpers fall back to defaults, so none
 * of them returns null.
 */
package com.cylavan;

import java.util.Locale;

final class ApplicationImpl
{
    private ApplicationImpl() {}
    
    /**
     *  Retrieves a string containing information on the virtual machine 
     *  (name, vendor, version) on which the system is executing.
     */
    public static String getJavaDescription()
    {
        // A RuntimeException from reading properties, such as a SecurityException, produces an
        // empty string instead of propagating.
        try
        {
            if (isSunVM())
            {
                if (isHotspotClientVM())
                    return "JVM " + getJavaVersion();
                return getJavaName() + ", " + getJavaVersion();
            }
            return getJavaName() + ", "
                + getJavaVendor() + ", "
                + getJavaVersion();
        }
        catch (RuntimeException bleh)
        {
            // Swallow
        }
        return "";
    }

    private static String getJavaName()
    {
        String vmName = System.getProperty("java.vm.name");
        if (vmName == null || vmName.length() == 0)
            vmName = "Java";
        
        return vmName;
    }
    
    private static boolean isHotspotClientVM()
    {
        // Lowercasing with Locale.ENGLISH keeps the match stable under locales like Turkish.
        String vmName = getJavaName().toLowerCase(Locale.ENGLISH);
        int hotspotIndex = vmName.indexOf("hotspot");
        int clientIndex = vmName.indexOf("client");
        // "client" must come after "hotspot", so "Java HotSpot(TM) Client VM" matches, but
        // "HotSpot Server VM" does not.
        return (hotspotIndex >= 0 && clientIndex > hotspotIndex);
    }

    private static String getJavaVendor()
    {
        String vendor = System.getProperty("java.vm.vendor");
        if (vendor == null || vendor.length() == 0)
            vendor = System.getProperty("java.vendor");
        
        if (vendor == null)  // Prefer empty to nulls
        	vendor = "";

        return vendor;
    }

    private static boolean isSunVM()
    {
        return getJavaVendor().toLowerCase(Locale.ENGLISH).startsWith("sun microsystems");
    }

    private static String getJavaVersion()
    {
        String version = System.getProperty("java.vm.version");
        if (version == null || version.length() == 0)
            version = System.getProperty("java.version");
        
        if (version == null)  // Prefer empty to nulls
        	version = "";

        return version;
    }
}
