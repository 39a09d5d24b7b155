package com.renralia.joshige.chkai;

public final class R
{
    public static final class anim
    {
        public static final int scale_anim = 2130968576;
    }

    public static final class attr
    {
    }

    public static final class drawable
    {
        public static final int attention = 2130837504;
        public static final int backbutton_draw = 2130837505;
        public static final int btn_back_andr = 2130837506;
        public static final int btn_back_g_andr = 2130837507;
    public static final int btn_contact_andr = 2130837508;
    public static final int btn_contact_g_andr = 2130837509;
    public static final int btn_mypage_andr = 2130837510;
    public static final int btn_mypage_g_andr = 2130837511;
    public static final int btn_reload_andr = 2130837512;
    public static final int btn_reload_g_andr = 2130837513;
    public static final int btn_room_andr = 2130837514;
    public static final int btn_room_g_andr = 2130837515;
    public static final int close = 2130837516;
    public static final int close_pink = 2130837517;
    public static final int commercialtransactionbutton_draw = 2130837518;
    public static final int contactbutton_draw = 2130837519;
    public static final int deviceavailablebutton_draw = 2130837520;
    public static final int icon_agree = 2130837521;
    public static final int icon_chkai_andro = 2130837522;
    public static final int icon_cmmcl = 2130837523;
    public static final int icon_coinhistory = 2130837524;
    public static final int icon_coinhistory_g = 2130837525;
    public static final int icon_device = 2130837526;
    public static final int icon_inq = 2130837527;
    public static final int icon_movie = 2130837528;
    public static final int icon_policy = 2130837529;
    public static final int icon_push = 2130837530;
    public static final int icon_recom = 2130837531;
    public static final int icon_trans = 2130837532;
    public static final int icon_trans_g = 2130837533;
    public static final int logo = 2130837534;
    public static final int menu_background = 2130837535;
    public static final int menu_background_draw = 2130837536;
    public static final int menu_popup = 2130837537;
    public static final int menubutton_draw = 2130837538;
    public static final int menupopimage_draw = 2130837539;
    public static final int mypagebutton_draw = 2130837540;
    public static final int nodata_nonmember_top = 2130837541;
    public static final int nonmember_top = 2130837542;
    public static final int playmoviebutton_draw = 2130837543;
    public static final int popupbanner_back = 2130837544;
    public static final int privacypolicybutton_draw = 2130837545;
    public static final int progress_draw = 2130837546;
    public static final int recommendbutton_draw = 2130837547;
    public static final int rectangle_draw = 2130837548;
    public static final int reloadbutton_draw = 2130837549;
    public static final int roombutton_draw = 2130837550;
    public static final int rulesbutton_draw = 2130837551;
    public static final int seekbar_draw = 2130837552;
    public static final int showhistorycoinbutton_draw = 2130837553;
    public static final int thumb = 2130837554;
    public static final int transferbutton_draw = 2130837555;
  }
  public static final class id {
    public static final int backButton = 2131361797;
    public static final int bgmSeekbar = 2131361824;
    public static final int closeButton = 2131361832;
    public static final int commercialtransactionButton = 2131361829;
    public static final int contactButton = 2131361825;
    public static final int deviceavailableButton = 2131361830;
    public static final int jsgAnnounceLayout = 2131361809;
    public static final int jsgAnnounceLoadView = 2131361813;
    public static final int jsgAnnounceWebView = 2131361812;
    public static final int jsgAnnounceWebViewLayout = 2131361811;
    public static final int jsgAnnouncebackView = 2131361810;
    public static final int jsgWebViewCloseButton = 2131361815;
    public static final int jsgWebViewProgressBar = 2131361814;
    public static final int memupopImageView = 2131361820;
    public static final int menuBar = 2131361796;
    public static final int menuButton = 2131361801;
    public static final int menu_settings = 2131361833;
    public static final int menupopbackView = 2131361819;
    public static final int moviePlayer = 2131361792;
    public static final int mypageButton = 2131361799;
    public static final int playMovieButton = 2131361831;
    public static final int popupBannerBackImage = 2131361795;
    public static final int popupBannerBackLayout = 2131361794;
    public static final int popupBannerCloseButton = 2131361808;
    public static final int popupBannerLoadView = 2131361806;
    public static final int popupBannerProgressBar = 2131361807;
    public static final int popupBannerWebView = 2131361805;
    public static final int popupBannerbackView = 2131361803;
    public static final int popupWebViewLayout = 2131361804;
    public static final int popupbannerLayout = 2131361802;
    public static final int privacypolicyButton = 2131361827;
    public static final int progressBar = 2131361817;
    public static final int recommendButton = 2131361822;
    public static final int reloadButton = 2131361798;
    public static final int roomButton = 2131361800;
    public static final int rulesButton = 2131361826;
    public static final int showHistoryCoinButton = 2131361828;
    public static final int textBgm = 2131361823;
    public static final int textViewError = 2131361818;
    public static final int transferButton = 2131361821;
    public static final int videoView = 2131361793;
    public static final int webView1 = 2131361816;
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2131165184;
    public static final int product_price_1 = 2131165185;
    public static final int product_price_2 = 2131165186;
    public static final int product_price_3 = 2131165187;
    public static final int product_price_4 = 2131165188;
    public static final int product_price_5 = 2131165189;
    public static final int product_price_6 = 2131165190;
    public static final int product_price_7 = 2131165191;
    public static final int product_quantity = 2131165192;
    public static final int update_all_force = 2131165193;
    public static final int update_all_later = 2131165194;
    public static final int update_all_skip = 2131165195;
    public static final int update_andro_force = 2131165196;
    public static final int update_andro_later = 2131165197;
    public static final int update_andro_skip = 2131165198;
  }

  public static final class layout
  {
    public static final int activity_attention = 2130903040;
    public static final int activity_charge = 2130903041;
    public static final int activity_logo = 2130903042;
    public static final int activity_movieplayer = 2130903043;
    public static final int activity_nonmember = 2130903044;
    public static final int activity_popupbanner = 2130903045;
    public static final int activity_webview = 2130903046;
  }

  public static final class menu
  {
    public static final int activity_webview = 2131296256;
  }

  public static final class raw
  {
    public static final int chkai_opmv = 2131034112;
  }

  public static final class string
  {
    public static final int access_error_url = 2131230720;
    public static final int ad_id_regist_param_ad_id = 2131230721;
    public static final int ad_id_regist_param_install_date = 2131230722;
    public static final int ad_id_regist_param_sns_id = 2131230723;
    public static final int ad_id_regist_param_terminal_key = 2131230724;
    public static final int ad_id_regist_request_url = 2131230725;
    public static final int adjust_app_start = 2131230726;
    public static final int adjust_app_token = 2131230727;
    public static final int adjust_contents_id = 2131230728;
    public static final int adjust_install = 2131230729;
    public static final int adjust_plat_form_id = 2131230730;
    public static final int adjust_purchace = 2131230731;
    public static final int adstore_action1 = 2131230732;
    public static final int adstore_action2 = 2131230733;
    public static final int adstore_action3 = 2131230734;
    public static final int adstore_action4 = 2131230735;
    public static final int adstore_action5 = 2131230736;
    public static final int adstore_action6 = 2131230737;
    public static final int adstore_action7 = 2131230738;
    public static final int adstore_app_install = 2131230739;
    public static final int adstore_app_start = 2131230740;
    public static final int advertisement_flag = 2131230741;
    public static final int advertisement_type = 2131230742;
    public static final int app_id = 2131230743;
    public static final int app_name = 2131230744;
    public static final int app_start_access_key = 2131230745;
    public static final int battle_conf_file = 2131230746;
    public static final int cind_app_id = 2131230747;
    public static final int cind_test_app_id = 2131230748;
    public static final int close_text = 2131230749;
    public static final int data_recovery_request_url = 2131230750;
    public static final int data_recovery_response_url = 2131230751;
    public static final int debug_flag = 2131230752;
    public static final int download_version_request_url = 2131230753;
    public static final int download_version_response_url = 2131230754;
    public static final int facebook_app_id = 2131230755;
    public static final int finish_purchase_url = 2131230756;
    public static final int fox_start_url = 2131230757;
    public static final int full_size_new_popup_access_key = 2131230758;
    public static final int google_remarketing_conversion_id = 2131230759;
    public static final int google_remarketing_label = 2131230760;
    public static final int ignore_conf_file = 2131230761;
    public static final int joshige_test_url = 2131230762;
    public static final int joshige_url = 2131230763;
    public static final int jsg_access_param_app_id = 2131230764;
    public static final int jsg_app_start_url = 2131230765;
    public static final int jsg_billing_help_url = 2131230766;
    public static final int jsg_commercial_transaction_url = 2131230767;
    public static final int jsg_community_url = 2131230768;
    public static final int jsg_contact_url = 2131230769;
    public static final int jsg_device_available_url = 2131230770;
    public static final int jsg_gadget_test_url = 2131230771;
    public static final int jsg_gadget_url = 2131230772;
    public static final int jsg_game_start_response_url = 2131230773;
    public static final int jsg_game_start_url = 2131230774;
    public static final int jsg_history_coin_url = 2131230775;
    public static final int jsg_logout_url = 2131230776;
    public static final int jsg_maintenance_check_url = 2131230777;
    public static final int jsg_menu_close = 2131230778;
    public static final int jsg_payment_url = 2131230779;
    public static final int jsg_privacy_policy_url = 2131230780;
    public static final int jsg_recommend_url = 2131230781;
    public static final int jsg_rules_url = 2131230782;
    public static final int jsg_transfer_start_request_url = 2131230783;
    public static final int jsg_transfer_start_response_url = 2131230784;
    public static final int jsg_transfer_top_url = 2131230785;
    public static final int latest_appversion_request_url = 2131230786;
    public static final int latest_appversion_response_url = 2131230787;
    public static final int link_key = 2131230788;
    public static final int maintenance_url = 2131230789;
    public static final int menu_settings = 2131230790;
    public static final int mypage_url = 2131230791;
    public static final int notification_message = 2131230792;
    public static final int pj_number = 2131230793;
    public static final int playmode_member = 2131230794;
    public static final int playmode_nonmember = 2131230795;
    public static final int pop_up_banner_display_param = 2131230796;
    public static final int pop_up_banner_display_url = 2131230797;
    public static final int pop_up_banner_request_url = 2131230798;
    public static final int pop_up_banner_response_url = 2131230799;
    public static final int popup_size_new_popup_access_key = 2131230800;
    public static final int preference_key_ad_id_regist_result = 2131230801;
    public static final int preference_key_adstore_install = 2131230802;
    public static final int preference_key_fox_install = 2131230803;
    public static final int preference_key_token = 2131230804;
    public static final int preference_name_GCM = 2131230805;
    public static final int preference_name_ad_id_regist = 2131230806;
    public static final int preference_name_adstore = 2131230807;
    public static final int preference_name_app_start_data = 2131230808;
    public static final int preference_name_bgm = 2131230809;
    public static final int preference_name_charge = 2131230810;
    public static final int preference_name_download = 2131230811;
    public static final int preference_name_joshigelog = 2131230812;
    public static final int preference_name_kpi = 2131230813;
    public static final int preference_name_login = 2131230814;
    public static final int preference_name_popup_bannaer = 2131230815;
    public static final int preference_name_recovery = 2131230816;
    public static final int preference_token_param = 2131230817;
    public static final int product_id_1 = 2131230818;
    public static final int product_id_2 = 2131230819;
    public static final int product_id_3 = 2131230820;
    public static final int product_id_4 = 2131230821;
    public static final int product_id_5 = 2131230822;
    public static final int product_id_6 = 2131230823;
    public static final int product_id_7 = 2131230824;
    public static final int recovery_confirm_request_url = 2131230825;
    public static final int recovery_confirm_response_url = 2131230826;
    public static final int room_status_request_url = 2131230827;
    public static final int room_url = 2131230828;
    public static final int route_finish_url = 2131230829;
    public static final int save_image_access_key = 2131230830;
    public static final int screen_name_characterselect = 2131230831;
    public static final int screen_name_purchase = 2131230832;
    public static final int screen_name_starting = 2131230833;
    public static final int screen_name_username = 2131230834;
    public static final int seekbar_text = 2131230835;
    public static final int session_check_url = 2131230836;
    public static final int set_device_token_id_url = 2131230837;
    public static final int settings_file = 2131230838;
    public static final int shop_conf_file = 2131230839;
    public static final int site_param_open_app_id = 2131230840;
    public static final int site_param_open_owner_id = 2131230841;
    public static final int site_param_path = 2131230842;
    public static final int site_param_session = 2131230843;
    public static final int site_path = 2131230844;
    public static final int site_test_url = 2131230845;
    public static final int site_url = 2131230846;
    public static final int stop_conf_file = 2131230847;
    public static final int store_app_name = 2131230848;
    public static final int terminal_regist_request_url = 2131230849;
    public static final int terminal_regist_response_url = 2131230850;
    public static final int test_app_id = 2131230851;
    public static final int textview_loading = 2131230852;
    public static final int title_activity_webview = 2131230853;
    public static final int top_url = 2131230854;
    public static final int url_scheme_access_key = 2131230855;
    public static final int userinfo_input_url = 2131230856;
    public static final int web_access_key = 2131230857;
    public static final int webviewappsdk_version = 2131230858;
  }

  public static final class style
  {
    public static final int AppBaseTheme = 2131099648;
    public static final int AppTheme = 2131099649;
    public static final int CustomSeekBar = 2131099650;
  }
}
