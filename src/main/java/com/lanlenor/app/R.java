package com.lanlenor.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black=0x7f050021;

    public static final int purple_200=0x7f0500be;

    public static final int purple_500=0x7f0500bf;

    public static final int purple_700=0x7f0500c0;

    public static final int teal_200=0x7f0500ce;

    public static final int teal_700=0x7f0500cf;

    public static final int white=0x7f0500d4;
  }

  public static final class dimen {
    private dimen() {}

    public static final int fab_margin=0x7f060091;
  }

  public static final class drawable {
    private drawable() {}

    public static final int corner=0x7f07005f;

    public static final int ic_back=0x7f070065;

    public static final int ic_home=0x7f070067;

    public static final int ic_refresh=0x7f07006d;

    public static final int ic_spinner=0x7f07006e;

    public static final int screen=0x7f070090;
  }

  public static final class id {
    private id() {}

    public static final int back=0x7f080051;

    public static final int home=0x7f0800b6;

    public static final int imageLoading=0x7f0800bf;

    public static final int launchClose=0x7f0800c8;

    public static final int launchImage=0x7f0800c9;

    public static final int refresh=0x7f08012d;

    public static final int textLoading=0x7f080181;

    public static final int textView=0x7f080186;

    public static final int webview=0x7f0801ab;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main=0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher=0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static final int app_name=0x7f0e001b;
  }

  public static final class style {
    private style() {}

    public static final int AppBarOverlay=0x7f0f0008;

    public static final int NoActionBar=0x7f0f00f3;

    public static final int PopupOverlay=0x7f0f0102;

    public static final int Theme_WebViewTest=0x7f0f01d5;

    public static final int app_welcome_theme=0x7f0f02d5;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules=0x7f110000;

    public static final int data_extraction_rules=0x7f110001;
  }
}
