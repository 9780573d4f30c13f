package com.cylavan;

/**
* Gets the build number, product name, and version information for the
* SDK version currently in use.
*/
public class BuildNumber
{
  private static final String PRODUCT_NAME = "CylaVan SDK";

  private static final int MAJOR_VERSION = 13;
  private static final int MINOR_VERSION = 0;
  private static final int BRANCH_NUMBER = 0;
  private static final int BUILD_NUMBER  = 35;

  private static final String MAJORMINOR_STRING =
    MAJOR_VERSION + "." + MINOR_VERSION;

  private static final String FULL_VERSION_STRING = MAJORMINOR_STRING +
    "." + BRANCH_NUMBER + "." + BUILD_NUMBER;

  private BuildNumber() { }

  /**
  * Gets the product name of this SDK in the form
  * "CylaVan SDK".
  */
  public static String getProductName()
  {
    return PRODUCT_NAME;
  }

  /**
  * Gets the major version of this SDK.
  */
  public static int getMajorVersion()
  {
    return MAJOR_VERSION;
  }

  /**
  * Gets the minor version of this SDK.
  */
  public static int getMinorVersion()
  {
    return MINOR_VERSION;
  }

  /**
  * Gets the branch number of this SDK.
  */
  public static int getBranchNumber()
  {
    return BRANCH_NUMBER;
  }

  /**
  * Gets the build number of this SDK.
  */
  public static int getBuild()
  {
    return BUILD_NUMBER;
  }

  /**
  * Gets the string representation of the major and minor version of this
  * SDK in the form "{major version}.{minor version}".
  */
  public static String getVersionString()
  {
    return MAJORMINOR_STRING;
  }

  /**
  * Gets the string representation of the major version, minor version,
  * branch, and build of this SDK in the form
  * "{major version}.{minor version}.{branch}.{build}".
  */
  public static String getBuildString()
  {
    return FULL_VERSION_STRING;
  }

  /**
  * Gets a string representation of this SDK suitable for
  * displaying to a user. This is the string returned
  * by <code>getProductName()</code> followed by the string
  * returned by <code>getVersionSring()</code>.
  */
  public static String getDisplayString()
  {
    final String productString = getProductName() + " " + getVersionString();
    final Integer buildInt = new Integer(getBuild());
    return Res.formatKey("BUILD_NUMBER_DISPLAY_FMT", new Object[]
      { productString, buildInt });
  }
}
