package chat.aster.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int aster_accent = 2131099677;

    public static int ic_launcher_background = 2131099706;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131230817;

    public static int ic_launcher_monochrome = 2131230818;

    public static int ic_stat_aster = 2131230819;

    public static int splash = 2131230834;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;

    public static int custom_url_scheme = 2131623973;

    public static int package_name = 2131623996;

    public static int site_close = 2131623998;

    public static int site_err_engine = 2131623999;

    public static int site_err_engine_t = 2131624000;

    public static int site_err_method = 2131624001;

    public static int site_err_method_t = 2131624002;

    public static int site_err_offline = 2131624003;

    public static int site_err_offline_t = 2131624004;

    public static int site_err_redirect = 2131624005;

    public static int site_err_redirect_t = 2131624006;

    public static int site_err_ticket = 2131624007;

    public static int site_err_ticket_t = 2131624008;

    public static int site_err_upstream = 2131624009;

    public static int site_err_upstream_t = 2131624010;

    public static int site_err_webview = 2131624011;

    public static int site_err_webview_t = 2131624012;

    public static int site_forget = 2131624013;

    public static int site_new_owner = 2131624014;

    public static int site_opening = 2131624015;

    public static int site_remember = 2131624016;

    public static int title_activity_main = 2131624018;

    public static int ygg_shortcut_long = 2131624019;

    public static int ygg_shortcut_short = 2131624020;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;

    public static int AppTheme_NoActionBar = 2131689478;

    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131820544;

    public static int config = 2131820545;

    public static int data_extraction_rules = 2131820546;

    public static int file_paths = 2131820547;

    public static int network_security_config = 2131820548;
  }
}
