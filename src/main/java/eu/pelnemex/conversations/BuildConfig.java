package eu.pelnemex.conversations;

import com.dodola.rocoo.Hack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public BuildConfig() {
    if (Boolean.FALSE) {
        System.out.println(Hack.class);
    }
  }
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sohu.uchat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 901;
  public static final String VERSION_NAME = "0.9.1";
  // Fields from build type: release
  public static final String BUGTAGS = "false";
}
