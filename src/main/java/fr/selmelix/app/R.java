package fr.selmelix.app;

/** Resource identifiers for the {@code fr.selmelix.app} package. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;

    public static int colorPrimary = 0x7f060037;

    public static int iconBackground = 0x7f060074;

    public static int splashscreen_background = 0x7f0603bf;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_icon = 0x7f080077;

    public static int ic_launcher_background = 0x7f0800eb;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f080182;

    public static int node_modules_exporouter_assets_arrow_right = 0x7f080183;

    public static int node_modules_exporouter_assets_checkmark = 0x7f080184;

    public static int node_modules_exporouter_assets_error = 0x7f080185;

    public static int node_modules_exporouter_assets_file = 0x7f080186;

    public static int node_modules_exporouter_assets_forward = 0x7f080187;

    public static int node_modules_exporouter_assets_pkg = 0x7f080188;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f080189;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f08018a;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f08018b;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f08018c;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f08018d;

    public static int node_modules_exporouter_assets_sitemap = 0x7f08018e;

    public static int node_modules_exporouter_assets_unmatched = 0x7f08018f;

    public static int rn_edit_text_material = 0x7f0801a1;

    public static int splashscreen_logo = 0x7f0801a9;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0049;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_background = 0x7f100001;

    public static int ic_launcher_foreground = 0x7f100002;

    public static int ic_launcher_round = 0x7f100003;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f120000;

    public static int node_modules_expogooglefonts_geist_100thin_geist_100thin = 0x7f120001;

    public static int node_modules_expogooglefonts_geist_100thin_italic_geist_100thin_italic = 0x7f120002;

    public static int node_modules_expogooglefonts_geist_200extralight_geist_200extralight = 0x7f120003;

    public static int node_modules_expogooglefonts_geist_200extralight_italic_geist_200extralight_italic = 0x7f120004;

    public static int node_modules_expogooglefonts_geist_300light_geist_300light = 0x7f120005;

    public static int node_modules_expogooglefonts_geist_300light_italic_geist_300light_italic = 0x7f120006;

    public static int node_modules_expogooglefonts_geist_400regular_geist_400regular = 0x7f120007;

    public static int node_modules_expogooglefonts_geist_400regular_italic_geist_400regular_italic = 0x7f120008;

    public static int node_modules_expogooglefonts_geist_500medium_geist_500medium = 0x7f120009;

    public static int node_modules_expogooglefonts_geist_500medium_italic_geist_500medium_italic = 0x7f12000a;

    public static int node_modules_expogooglefonts_geist_600semibold_geist_600semibold = 0x7f12000b;

    public static int node_modules_expogooglefonts_geist_600semibold_italic_geist_600semibold_italic = 0x7f12000c;

    public static int node_modules_expogooglefonts_geist_700bold_geist_700bold = 0x7f12000d;

    public static int node_modules_expogooglefonts_geist_700bold_italic_geist_700bold_italic = 0x7f12000e;

    public static int node_modules_expogooglefonts_geist_800extrabold_geist_800extrabold = 0x7f12000f;

    public static int node_modules_expogooglefonts_geist_800extrabold_italic_geist_800extrabold_italic = 0x7f120010;

    public static int node_modules_expogooglefonts_geist_900black_geist_900black = 0x7f120011;

    public static int node_modules_expogooglefonts_geist_900black_italic_geist_900black_italic = 0x7f120012;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120013;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001f;

    public static int expo_splash_screen_resize_mode = 0x7f1300aa;

    public static int expo_system_ui_user_interface_style = 0x7f1300ab;

    public static int react_native_dev_server_ip = 0x7f13019b;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SplashScreen = 0x7f14028b;
  }
}
