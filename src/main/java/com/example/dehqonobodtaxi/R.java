package com.example.dehqonobodtaxi;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int white = 0x7f05030e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0700a6;

    public static int ic_launcher_foreground = 0x7f0700a7;

    private drawable() {}
  }

  public static final class id {
    public static int webView = 0x7f0801ec;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int new_order = 0x7f0f0000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_DehqonobodTaxi = 0x7f110059;

    public static int Theme_DehqonobodTaxi = 0x7f110222;

    public static int Theme_DehqonobodTaxi_AppBarOverlay = 0x7f110223;

    public static int Theme_DehqonobodTaxi_NoActionBar = 0x7f110224;

    public static int Theme_DehqonobodTaxi_PopupOverlay = 0x7f110225;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    private xml() {}
  }
}
