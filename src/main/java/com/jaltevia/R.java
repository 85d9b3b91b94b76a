package com.jaltevia;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f120007;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 0x7f08010b;

    public static int src_assets_logo = 0x7f08010c;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0008;
  }

  public static final class font {
    private font() {}

    public static int plus_jakarta_sans = 0x7f090000;

    public static int plus_jakarta_sans_bold = 0x7f090001;

    public static int plus_jakarta_sans_extrabold = 0x7f090002;

    public static int plus_jakarta_sans_medium = 0x7f090003;

    public static int plus_jakarta_sans_regular = 0x7f090004;

    public static int plus_jakarta_sans_semibold = 0x7f090005;
  }
}
