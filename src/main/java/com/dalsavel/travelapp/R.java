package com.dalsavel.travelapp;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f020000;
    public static int icon_ring = 0x7f02000c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_monochrome = 0x7f040015;
    public static int ic_stat = 0x7f040016;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0000;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0d0000;
    public static int share_paths = 0x7f0d0001;

    private xml() {}
  }
}
