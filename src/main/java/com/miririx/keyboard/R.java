package com.miririx.keyboard;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}
    public static int method = 0x7f0b0000;
    public static int wechat_accessibility_config = 0x7f0b0001;
  }

  public static final class drawable {
    private drawable() {}
    public static int miao_base = 0x7f040006;
    public static int miao_error = 0x7f040007;
    public static int miao_flirt = 0x7f040008;
    public static int miao_roast = 0x7f040009;
    public static int miao_shy = 0x7f04000a;
    public static int miao_sleep = 0x7f04000b;
    public static int miao_think = 0x7f04000c;
  }

  public static final class color {
    private color() {}
    public static int paper = 0x7f020008;
    public static int ink = 0x7f020005;
    public static int blush = 0x7f020002;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f080004;
    public static int accessibility_label = 0x7f080001;
    public static int accessibility_description = 0x7f080000;
    public static int accessibility_summary = 0x7f080002;
    public static int ime_label = 0x7f080011;
  }

  public static final class style {
    private style() {}
    public static int Theme_MiriRix = 0x7f09000a;
  }
}
