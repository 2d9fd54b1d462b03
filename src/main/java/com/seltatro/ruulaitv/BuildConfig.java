package com.seltatro.ruulaitv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seltatro.ruulai.starter.dodgem";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armDodgemCHANNEL_4";
  public static final int VERSION_CODE = 173;
  public static final String VERSION_NAME = "1.7.20160711";
  // Fields from product flavor: arm
  public static final String FLAVOR_abi = "arm";
  // Fields from product flavor: dodgem
  public static final String FLAVOR_game = "dodgem";
  // Fields from product flavor: CHANNEL_4
  public static final String FLAVOR_channel = "CHANNEL_4";
}
