package com.tormenix.iera;

public final class R {

  private R() {}

  /** Icon background color */
  public static final class color {
    private color() {}

    public static int ic_bg = 0x7f02000f;
  }

  /** Icon foreground */
  public static final class drawable {
    private drawable() {}

    public static int ic_fg = 0x7f04001c;
    public static int ic_notif = 0x7f04001d;
    public static int logo_bubble = 0x7f04001e;
    public static int mk_plus = 0x7f04001f;
    public static int mk_close = 0x7f040020;
    public static int mk_camera = 0x7f040021;
    public static int lt_down = 0x7f040022;
  }

  /** Launcher icon drawables */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  /** Raw resources */
  public static final class raw {
    private raw() {}

    public static int about_doodle = 0x7f090000;
    public static int receive_pop = 0x7f090002;
    public static int send_whoosh = 0x7f090003;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0a0020;
    public static int google_api_key = 0x7f0a0021;
    public static int google_app_id = 0x7f0a0022;
    public static int google_crash_reporting_api_key = 0x7f0a0023;
    public static int google_storage_bucket = 0x7f0a0024;
    public static int project_id = 0x7f0a0062;
  }

  /** Themes */
  public static final class style {
    private style() {}

    public static int Theme_IEra = 0x7f0b000a;
  }
}
