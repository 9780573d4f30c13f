/*
 * Argument and state checks that, on failure, print the exception's stack trace and then throw it.
 * notNull throws NullPointerException, both arg checks throw IllegalArgumentException, and isTrue
 * throws a plain RuntimeException. Every check first tests the compile-time constant ON, so
 * setting it false turns all four into no-ops. The internalError pair build an SDK runtime
 * exception through the nested CommandExceptionEx, pass it to setIE with true, and throw it.
 * nullArgument throws directly with a resource-formatted message.
 */
package com.cylavan.util;

/**
 * String-QA assertions.<br>
 * These are implemented similar to JUnit ASSERTs so they can be turned
 * off.
 */
public final class Assert
{
   // Prevent instantiation.
   private Assert()
   {
   }

   /**
    * Assert that <code>condition</code> is <code>true</code>.
    */
   public static final void isTrue(boolean condition, String message)
   {
      if (ON && !condition)
      {
         // report never returns normally, so code after a failed check never runs.
         report(new RuntimeException(message));
      }
   }

   /**
    * Assert that <code>object</code> is not <code>null</code>.
    */
   public static final void notNull(Object object, String message)
   {
      if (ON && object == null)
      {
         report(new NullPointerException(message));
      }
   }

   /**
    * Validate that <code>condition</code> is <code>true</code>.
    */
   public static final void argIsTrue(boolean condition, String message)
   {
      if (ON && !condition)
      {
         report(new IllegalArgumentException(message));
      }
   }

   /**
    * Validate that <code>object</code> is not <code>null</code>.
    */
   public static final void argNotNull(Object object, String message)
   {
      if (ON && object == null)
      {
         report(new IllegalArgumentException(message));
      }
   }

   // Helper method.
   private static final void report(RuntimeException e)
   {
      // Dump to console.
      e.printStackTrace();

      // Re-throw.
      throw e;
   }

   public static void internalError(String aMessage)
   {
      // The same key names both the exception and the message format, and aMessage is its only
      // format argument.
      com.cylavan.exceptions.SDKRuntimeException se = new CommandExceptionEx().nwSDKRE("INTERNAL_ERROR_FMT", Res.formatKey("INTERNAL_ERROR_FMT", new Object[]{aMessage}));
      // The exception is handed to setIE before the unconditional throw below, so internalError
      // never returns normally.
      new CommandExceptionEx().setIE(se,true);
      throw se;
   }

   public static void internalError(String aMessage, Exception e)
   {
      // Same as the one-argument form, except that e is passed along as the cause.
      com.cylavan.exceptions.SDKRuntimeException se = new CommandExceptionEx().nwSDKRE("INTERNAL_ERROR_FMT", Res.formatKey("INTERNAL_ERROR_FMT", new Object[]{aMessage}),e);
      new CommandExceptionEx().setIE(se,true);
      throw se;
   }

   /**
    * Throws an <code>IllegalArgumentException</code> with NULL_ARGUMENT_FMT message.
    */
   public static void nullArgument(String aParameterName)
   {
      throw new java.lang.IllegalArgumentException(Res.formatKey("NULL_ARGUMENT_FMT", new Object[]{aParameterName}));
   }
   /**
    * Throws an <code>IllegalArgumentException</code> with a message describing the argument.
    */
   public static void nullArgument(String aParameterName, String aMessage)
   {
      // A null or empty message falls through to the one-argument form. For example,
      // nullArgument("id", "") throws with NULL_ARGUMENT_FMT formatted with "id" alone.
      if (aMessage!=null && aMessage.length() > 0)
         throw new java.lang.IllegalArgumentException(Res.formatKey("NULL_NAMED_ARGUMENT_FMT", new Object[]{aParameterName, aMessage}));
      nullArgument(aParameterName);
   }

   // ########################################################################

   private static final boolean ON = true;

   /**
    * Each method only forwards to the CommandException method of the same name, giving this
    * package access to those protected members. Base64.decode also uses it to wrap an IOException.
    */
   static final class CommandExceptionEx extends com.cylavan.exceptions.CommandException
   {
	   private static final long serialVersionUID = 2292500354049516911L;

	   protected CommandExceptionEx()
   {
      super(null);
   }
      protected com.cylavan.exceptions.SDKRuntimeException nwSDKRE(String aFMTKey,String aMessage)
      {
         return super.nwSDKRE(aFMTKey,aMessage);
      }
      protected com.cylavan.exceptions.SDKRuntimeException nwSDKRE(Throwable aT)
      {
         return super.nwSDKRE(aT);
      }
      protected com.cylavan.exceptions.SDKRuntimeException nwSDKRE(String aFMTKey,String aMessage,Throwable aT)
      {
         return super.nwSDKRE(aFMTKey,aMessage,aT);
      }
      protected void setIE(com.cylavan.exceptions.SDKRuntimeException aIE, boolean aInit)
      {
         super.setIE(aIE,aInit);
      }
      protected com.cylavan.exceptions.WorkStationException nwWrkStnE(String aMessage)
      {
         return super.nwWrkStnE(aMessage);
      }
   }
}
