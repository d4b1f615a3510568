package com.calronia.game72.mi;

/**
 * 构建配置
 * 
 * 包含应用版本信息和构建配置
 */
public final class BuildConfig {
  /** 是否为调试版本 */
  public static final boolean DEBUG = false;
  /** 应用ID */
  public static final String APPLICATION_ID = "com.calronia.game72.mi";
  /** 构建类型 */
  public static final String BUILD_TYPE = "release";
  /** 版本代码 */
  public static final int VERSION_CODE = 177;
  /** 版本名称 */
  public static final String VERSION_NAME = "1.7.7";
}
