package com.dorletix.app;

public final class R {
  private R() {}
  public static final class drawable { private drawable() {} public static int ic_launcher = 2130968597; }
  public static final class style { private style() {} public static int AppTheme = 2131361792; }
}
