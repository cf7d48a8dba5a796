package com.fenranex.libnotif;

public final class R {

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int buttonSize = 2130903106;
        public static final int circleCrop = 2130903119;
        public static final int colorScheme = 2130903134;
        public static final int imageAspectRatio = 2130903201;
        public static final int imageAspectRatioAdjust = 2130903202;
        public static final int scopeUris = 2130903292;
    }

    public static final class color {
        public static final int carousalDescriptionTextColor = 2131034154;
        public static final int carousalItemCardBackgroundColor = 2131034155;
        public static final int carousalNotificationBackgroundColor = 2131034156;
        public static final int carousalTitleTextColor = 2131034157;
        public static final int common_google_signin_btn_text_dark = 2131034182;
        public static final int common_google_signin_btn_text_dark_default = 2131034183;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034184;
        public static final int common_google_signin_btn_text_dark_focused = 2131034185;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034186;
        public static final int common_google_signin_btn_text_light = 2131034187;
        public static final int common_google_signin_btn_text_light_default = 2131034188;
        public static final int common_google_signin_btn_text_light_disabled = 2131034189;
        public static final int common_google_signin_btn_text_light_focused = 2131034190;
        public static final int common_google_signin_btn_text_light_pressed = 2131034191;
        public static final int common_google_signin_btn_tint = 2131034192;
    }

    public static final class drawable {
        public static final int fenranex_sdk_buttonround = 2131165268;
        public static final int fenranex_sdk_close = 2131165269;
        public static final int fenranex_sdk_framebox = 2131165270;
        public static final int fenranex_sdk_graygradient = 2131165271;
        public static final int fenranex_sdk_graygradientr = 2131165272;
        public static final int fenranex_sdk_starempty = 2131165273;
        public static final int fenranex_sdk_starhover = 2131165274;
        public static final int fenranex_sdk_suveybg = 2131165275;
        public static final int back = 2131165276;
        public static final int carousal_card_item = 2131165278;
        public static final int common_full_open_on_phone = 2131165307;
        public static final int common_google_signin_btn_icon_dark = 2131165308;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165309;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165310;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165311;
        public static final int common_google_signin_btn_icon_disabled = 2131165312;
        public static final int common_google_signin_btn_icon_light = 2131165313;
        public static final int common_google_signin_btn_icon_light_focused = 2131165314;
        public static final int common_google_signin_btn_icon_light_normal = 2131165315;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165316;
        public static final int common_google_signin_btn_text_dark = 2131165317;
        public static final int common_google_signin_btn_text_dark_focused = 2131165318;
        public static final int common_google_signin_btn_text_dark_normal = 2131165319;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165320;
        public static final int common_google_signin_btn_text_disabled = 2131165321;
        public static final int common_google_signin_btn_text_light = 2131165322;
        public static final int common_google_signin_btn_text_light_focused = 2131165323;
        public static final int common_google_signin_btn_text_light_normal = 2131165324;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165325;
        public static final int googleg_disabled_color_18 = 2131165326;
        public static final int googleg_standard_color_18 = 2131165327;
        public static final int ic_carousal_icon = 2131165328;
        public static final int ic_carousal_left_arrow = 2131165329;
        public static final int ic_carousal_right_icon = 2131165330;
    }

    public static final class id {
        public static final int actionButton = 2131230727;
        public static final int actionButtons = 2131230728;
        public static final int adjust_height = 2131230752;
        public static final int adjust_width = 2131230753;
        public static final int auto = 2131230758;
        public static final int bottomButton = 2131230764;
        public static final int bottomSubTitle = 2131230765;
        public static final int bottomView = 2131230766;
        public static final int button = 2131230772;
        public static final int button1 = 2131230773;
        public static final int button2 = 2131230774;
        public static final int button3 = 2131230775;
        public static final int button4 = 2131230776;
        public static final int button5 = 2131230777;
        public static final int cancelButton = 2131230779;
        public static final int center = 2131230782;
        public static final int closeLayout = 2131230786;
        public static final int dark = 2131230802;
        public static final int dividerImg = 2131230807;
        public static final int editText = 2131230808;
        public static final int expandedGif = 2131230817;
        public static final int expandedImg = 2131230818;
        public static final int headerImg = 2131230822;
        public static final int headerRateTxt = 2131230823;
        public static final int headerSubTitle = 2131230824;
        public static final int headerTitle = 2131230825;
        public static final int icon_only = 2131230830;
        public static final int indicator = 2131230834;
        public static final int infolayout = 2131230836;
        public static final int ivArrowLeft = 2131230839;
        public static final int ivArrowRight = 2131230840;
        public static final int ivCarousalAppIcon = 2131230841;
        public static final int ivImageLeft = 2131230842;
        public static final int ivImageRight = 2131230843;
        public static final int light = 2131230847;
        public static final int linearLayout1 = 2131230850;
        public static final int llLeftItemLayout = 2131230853;
        public static final int llRightItemLayout = 2131230854;
        public static final int none = 2131230868;
        public static final int normal = 2131230869;
        public static final int questionPager = 2131230883;
        public static final int radio = 2131230884;
        public static final int radioGroup = 2131230885;
        public static final int ratingButtons = 2131230889;
        public static final int relativeLayout1 = 2131230890;
        public static final int relativeLayout2 = 2131230891;
        public static final int rootlayout = 2131230898;
        public static final int separator1 = 2131230917;
        public static final int separator2 = 2131230918;
        public static final int standard = 2131230934;
        public static final int tag1 = 2131230941;
        public static final int tag2 = 2131230942;
        public static final int tag3 = 2131230943;
        public static final int text = 2131230945;
        public static final int text2 = 2131230946;
        public static final int textView1 = 2131230950;
        public static final int topView = 2131230961;
        public static final int tvCarousalContent = 2131230962;
        public static final int tvCarousalTitle = 2131230963;
        public static final int tvLeftDescriptionText = 2131230964;
        public static final int tvLeftTitleText = 2131230965;
        public static final int tvRightDescriptionText = 2131230966;
        public static final int tvRightTitleText = 2131230967;
        public static final int wide = 2131230977;
        public static final int wrap_content = 2131230980;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296260;
    }

    public static final class layout {
        public static final int fenranex_sdk_collapsedview = 2131361827;
        public static final int fenranex_sdk_expandedbview = 2131361828;
        public static final int fenranex_sdk_expandedview = 2131361829;
        public static final int fenranex_sdk_inappfooterview = 2131361830;
        public static final int fenranex_sdk_inappfullview = 2131361831;
        public static final int fenranex_sdk_inappheaderview = 2131361832;
        public static final int fenranex_sdk_inappminiview = 2131361833;
        public static final int fenranex_sdk_inappsurveyview = 2131361834;
        public static final int fenranex_sdk_ratingview = 2131361835;
        public static final int fenranex_sdk_surveyview = 2131361836;
        public static final int carousal_notification_item = 2131361837;
        public static final int carousal_notification_itemwithtext = 2131361838;
        public static final int carousal_notification_slider = 2131361839;
        public static final int carousal_notification_static = 2131361840;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131624228;
    }

    public static final class string {
        public static final int app_name = 2131558430;
        public static final int common_google_play_services_enable_button = 2131558457;
        public static final int common_google_play_services_enable_text = 2131558458;
        public static final int common_google_play_services_enable_title = 2131558459;
        public static final int common_google_play_services_install_button = 2131558460;
        public static final int common_google_play_services_install_text = 2131558461;
        public static final int common_google_play_services_install_title = 2131558462;
        public static final int common_google_play_services_notification_ticker = 2131558464;
        public static final int common_google_play_services_unknown_issue = 2131558465;
        public static final int common_google_play_services_unsupported_text = 2131558466;
        public static final int common_google_play_services_update_button = 2131558467;
        public static final int common_google_play_services_update_text = 2131558468;
        public static final int common_google_play_services_update_title = 2131558469;
        public static final int common_google_play_services_updating_text = 2131558470;
        public static final int common_google_play_services_wear_update_text = 2131558471;
        public static final int common_open_on_phone = 2131558472;
        public static final int common_signin_button_text = 2131558473;
        public static final int common_signin_button_text_long = 2131558474;
        public static final int s1 = 2131558484;
        public static final int s2 = 2131558485;
        public static final int s3 = 2131558486;
        public static final int s4 = 2131558487;
        public static final int s5 = 2131558488;
        public static final int s6 = 2131558489;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = { 2130903074, 2130903075, 2130903076 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 2130903119, 2130903201, 2130903202 };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = { 2130903106, 2130903134, 2130903292 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class xml {
        public static final int appiceaccessibility = 2131755008;
    }
}
