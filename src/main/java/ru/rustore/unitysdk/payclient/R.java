package ru.rustore.unitysdk.payclient;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int sdk_pay_anim_fade_in = 2130772018;
        public static final int sdk_pay_anim_fade_in_move_left = 2130772019;
        public static final int sdk_pay_anim_fade_in_move_up = 2130772020;
        public static final int sdk_pay_anim_fade_out = 2130772021;
        public static final int sdk_pay_anim_fade_out_move_right = 2130772022;

        private anim() {
        }
    }

    public static final class attr {
        public static final int sdk_pay_bg_secondary = 2130969556;
        public static final int sdk_pay_divider_primary = 2130969557;
        public static final int sdk_pay_icon_accent = 2130969558;
        public static final int sdk_pay_icon_constant = 2130969559;
        public static final int sdk_pay_icon_negative = 2130969560;
        public static final int sdk_pay_icon_primary = 2130969561;
        public static final int sdk_pay_icon_quaternary = 2130969562;
        public static final int sdk_pay_icon_tertiary = 2130969563;
        public static final int sdk_pay_rainbow_green = 2130969564;
        public static final int sdk_pay_rainbow_purple = 2130969565;
        public static final int sdk_pay_rainbow_purple_subdued = 2130969566;
        public static final int sdk_pay_rainbow_raspberry_pink = 2130969567;
        public static final int sdk_pay_rainbow_red = 2130969568;
        public static final int sdk_pay_rainbow_violet = 2130969569;
        public static final int sdk_pay_sber_pay_button_color = 2130969570;
        public static final int sdk_pay_sbp_button_color = 2130969571;
        public static final int sdk_pay_sbp_icon_text_color = 2130969572;
        public static final int sdk_pay_snackbar_color = 2130969573;
        public static final int sdk_pay_stroke_accent = 2130969574;
        public static final int sdk_pay_stroke_negative = 2130969575;
        public static final int sdk_pay_stroke_primary = 2130969576;
        public static final int sdk_pay_stroke_tertiary = 2130969577;
        public static final int sdk_pay_surface_accent = 2130969578;
        public static final int sdk_pay_surface_input = 2130969579;
        public static final int sdk_pay_surface_primary = 2130969580;
        public static final int sdk_pay_surface_secondary = 2130969581;
        public static final int sdk_pay_surface_tertiary = 2130969582;
        public static final int sdk_pay_text_accent = 2130969583;
        public static final int sdk_pay_text_negative = 2130969584;
        public static final int sdk_pay_text_primary = 2130969585;
        public static final int sdk_pay_text_quaternary_constant = 2130969586;
        public static final int sdk_pay_text_secondary = 2130969587;
        public static final int sdk_pay_text_tertiary = 2130969588;

        private attr() {
        }
    }

    public static final class color {
        public static final int sdk_pay_bg_secondary_dark = 2131100599;
        public static final int sdk_pay_bg_secondary_light = 2131100600;
        public static final int sdk_pay_divider_primary_dark = 2131100601;
        public static final int sdk_pay_divider_primary_light = 2131100602;
        public static final int sdk_pay_icon_accent_dark = 2131100603;
        public static final int sdk_pay_icon_accent_light = 2131100604;
        public static final int sdk_pay_icon_constant_dark = 2131100605;
        public static final int sdk_pay_icon_constant_light = 2131100606;
        public static final int sdk_pay_icon_negative_dark = 2131100607;
        public static final int sdk_pay_icon_negative_light = 2131100608;
        public static final int sdk_pay_icon_primary_dark = 2131100609;
        public static final int sdk_pay_icon_primary_light = 2131100610;
        public static final int sdk_pay_icon_quaternary_dark = 2131100611;
        public static final int sdk_pay_icon_quaternary_light = 2131100612;
        public static final int sdk_pay_icon_tertiary_dark = 2131100613;
        public static final int sdk_pay_icon_tertiary_light = 2131100614;
        public static final int sdk_pay_overlay_primary_alpha = 2131100615;
        public static final int sdk_pay_rainbow_green_dark = 2131100616;
        public static final int sdk_pay_rainbow_green_light = 2131100617;
        public static final int sdk_pay_rainbow_purple_dark = 2131100618;
        public static final int sdk_pay_rainbow_purple_light = 2131100619;
        public static final int sdk_pay_rainbow_purple_subdued_dark = 2131100620;
        public static final int sdk_pay_rainbow_purple_subdued_light = 2131100621;
        public static final int sdk_pay_rainbow_raspberry_pink_dark = 2131100622;
        public static final int sdk_pay_rainbow_raspberry_pink_light = 2131100623;
        public static final int sdk_pay_rainbow_red_dark = 2131100624;
        public static final int sdk_pay_rainbow_red_light = 2131100625;
        public static final int sdk_pay_rainbow_violet_dark = 2131100626;
        public static final int sdk_pay_rainbow_violet_light = 2131100627;
        public static final int sdk_pay_ripple_effect = 2131100628;
        public static final int sdk_pay_sber_pay_button_color_dark = 2131100629;
        public static final int sdk_pay_sber_pay_button_color_light = 2131100630;
        public static final int sdk_pay_sbp_button_color_dark = 2131100631;
        public static final int sdk_pay_sbp_button_color_light = 2131100632;
        public static final int sdk_pay_sbp_icon_text_color_dark = 2131100633;
        public static final int sdk_pay_sbp_icon_text_color_light = 2131100634;
        public static final int sdk_pay_snackbar_color_dark = 2131100635;
        public static final int sdk_pay_snackbar_color_light = 2131100636;
        public static final int sdk_pay_stroke_accent_dark = 2131100637;
        public static final int sdk_pay_stroke_accent_light = 2131100638;
        public static final int sdk_pay_stroke_negative_dark = 2131100639;
        public static final int sdk_pay_stroke_negative_light = 2131100640;
        public static final int sdk_pay_stroke_primary_dark = 2131100641;
        public static final int sdk_pay_stroke_primary_light = 2131100642;
        public static final int sdk_pay_stroke_tertiary_dark = 2131100643;
        public static final int sdk_pay_stroke_tertiary_light = 2131100644;
        public static final int sdk_pay_surface_accent_dark = 2131100645;
        public static final int sdk_pay_surface_accent_light = 2131100646;
        public static final int sdk_pay_surface_input_dark = 2131100647;
        public static final int sdk_pay_surface_input_light = 2131100648;
        public static final int sdk_pay_surface_primary_dark = 2131100649;
        public static final int sdk_pay_surface_primary_light = 2131100650;
        public static final int sdk_pay_surface_secondary_dark = 2131100651;
        public static final int sdk_pay_surface_secondary_light = 2131100652;
        public static final int sdk_pay_surface_tertiary_dark = 2131100653;
        public static final int sdk_pay_surface_tertiary_light = 2131100654;
        public static final int sdk_pay_text_accent_dark = 2131100655;
        public static final int sdk_pay_text_accent_light = 2131100656;
        public static final int sdk_pay_text_negative_dark = 2131100657;
        public static final int sdk_pay_text_negative_light = 2131100658;
        public static final int sdk_pay_text_primary_dark = 2131100659;
        public static final int sdk_pay_text_primary_light = 2131100660;
        public static final int sdk_pay_text_quaternary_constant_dark = 2131100661;
        public static final int sdk_pay_text_quaternary_constant_light = 2131100662;
        public static final int sdk_pay_text_secondary_dark = 2131100663;
        public static final int sdk_pay_text_secondary_light = 2131100664;
        public static final int sdk_pay_text_tertiary_dark = 2131100665;
        public static final int sdk_pay_text_tertiary_light = 2131100666;

        private color() {
        }
    }

    public static final class dimen {
        public static final int sdk_pay_bank_app_logo_background_radius = 2131166304;
        public static final int sdk_pay_bank_app_logo_corner_radius = 2131166305;
        public static final int sdk_pay_bank_app_logo_external_size = 2131166306;
        public static final int sdk_pay_bank_app_logo_size = 2131166307;
        public static final int sdk_pay_border_radius_l = 2131166308;
        public static final int sdk_pay_border_radius_m = 2131166309;
        public static final int sdk_pay_border_radius_pill = 2131166310;
        public static final int sdk_pay_border_radius_s = 2131166311;
        public static final int sdk_pay_border_radius_xl = 2131166312;
        public static final int sdk_pay_border_radius_xs = 2131166313;
        public static final int sdk_pay_border_radius_xxl = 2131166314;
        public static final int sdk_pay_border_radius_xxxl = 2131166315;
        public static final int sdk_pay_bottom_sheet_dialog_content_min_height = 2131166316;
        public static final int sdk_pay_bottom_sheet_dialog_max_width = 2131166317;
        public static final int sdk_pay_bottom_sheet_image_product_radius = 2131166318;
        public static final int sdk_pay_bottom_sheet_top_border_radius = 2131166319;
        public static final int sdk_pay_component_horizontal_padding = 2131166320;
        public static final int sdk_pay_divider_height = 2131166321;
        public static final int sdk_pay_drop_handle_height = 2131166322;
        public static final int sdk_pay_drop_handle_radius = 2131166323;
        public static final int sdk_pay_drop_handle_width = 2131166324;
        public static final int sdk_pay_payment_method_bank_icon_size = 2131166325;
        public static final int sdk_pay_payment_method_item_done_icon_size = 2131166326;
        public static final int sdk_pay_payment_method_item_height = 2131166327;
        public static final int sdk_pay_payment_method_item_icon_size = 2131166328;
        public static final int sdk_pay_payment_method_item_logo_size = 2131166329;
        public static final int sdk_pay_payment_method_item_min_height = 2131166330;
        public static final int sdk_pay_payment_method_item_stroke_width = 2131166331;
        public static final int sdk_pay_payment_method_item_system_logo_min_height = 2131166332;
        public static final int sdk_pay_payment_method_item_system_logo_min_width = 2131166333;
        public static final int sdk_pay_payment_method_item_width = 2131166334;
        public static final int sdk_pay_payment_method_selection_marker_margin_top = 2131166335;
        public static final int sdk_pay_payment_method_system_height = 2131166336;
        public static final int sdk_pay_payment_result_image_margin_top = 2131166337;
        public static final int sdk_pay_price_details_land_margin_end = 2131166338;
        public static final int sdk_pay_product_image_size = 2131166339;
        public static final int sdk_pay_progress_bar_radius = 2131166340;
        public static final int sdk_pay_progress_bar_size = 2131166341;
        public static final int sdk_pay_receipt_sending_error_image_size = 2131166342;
        public static final int sdk_pay_sber_pay_button_icon_top_margin = 2131166343;
        public static final int sdk_pay_select_payment_method_horizontal_margin = 2131166344;
        public static final int sdk_pay_small_progress_bar_size = 2131166345;
        public static final int sdk_pay_spacer_l = 2131166346;
        public static final int sdk_pay_spacer_m = 2131166347;
        public static final int sdk_pay_spacer_s = 2131166348;
        public static final int sdk_pay_spacer_xl = 2131166349;
        public static final int sdk_pay_spacer_xs = 2131166350;
        public static final int sdk_pay_spacer_xxl = 2131166351;
        public static final int sdk_pay_spacer_xxs = 2131166352;
        public static final int sdk_pay_spacer_xxxl = 2131166353;
        public static final int sdk_pay_spacer_xxxs = 2131166354;
        public static final int sdk_pay_toolbar_title_margin_end = 2131166355;
        public static final int sdk_pay_user_info_action_icon_size = 2131166356;
        public static final int sdk_pay_user_info_avatar_size = 2131166357;
        public static final int sdk_pay_user_info_name_margin_start = 2131166358;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int sdk_pay_action_button_background = 2131231573;
        public static final int sdk_pay_background_initial_dialog = 2131231574;
        public static final int sdk_pay_bank_app_logo_background = 2131231575;
        public static final int sdk_pay_bg_coupon_count = 2131231576;
        public static final int sdk_pay_bg_coupon_segment_a = 2131231577;
        public static final int sdk_pay_bg_coupon_segment_b = 2131231578;
        public static final int sdk_pay_bg_coupon_segment_c = 2131231579;
        public static final int sdk_pay_bg_coupon_segment_d = 2131231580;
        public static final int sdk_pay_bg_coupon_selected_segment_a = 2131231581;
        public static final int sdk_pay_bg_coupon_selected_segment_b = 2131231582;
        public static final int sdk_pay_bg_coupon_selected_segment_c = 2131231583;
        public static final int sdk_pay_bg_coupon_selected_segment_d = 2131231584;
        public static final int sdk_pay_bg_drop_handle = 2131231585;
        public static final int sdk_pay_bg_product_details = 2131231586;
        public static final int sdk_pay_bg_selected_coupon = 2131231587;
        public static final int sdk_pay_bg_snack_bar = 2131231588;
        public static final int sdk_pay_bg_test_mode = 2131231589;
        public static final int sdk_pay_bg_user_info = 2131231590;
        public static final int sdk_pay_custom_email_cursor = 2131231591;
        public static final int sdk_pay_ic_arrow_back_outline = 2131231592;
        public static final int sdk_pay_ic_arrow_down = 2131231593;
        public static final int sdk_pay_ic_arrow_right = 2131231594;
        public static final int sdk_pay_ic_bank_logo = 2131231595;
        public static final int sdk_pay_ic_clear = 2131231596;
        public static final int sdk_pay_ic_close = 2131231597;
        public static final int sdk_pay_ic_coupon = 2131231598;
        public static final int sdk_pay_ic_done = 2131231599;
        public static final int sdk_pay_ic_empty_bank_logo = 2131231600;
        public static final int sdk_pay_ic_new_card = 2131231601;
        public static final int sdk_pay_ic_product_image_placeholder = 2131231602;
        public static final int sdk_pay_ic_right = 2131231603;
        public static final int sdk_pay_ic_rustore_logo_sdk_pay = 2131231604;
        public static final int sdk_pay_ic_sberpay_logo = 2131231605;
        public static final int sdk_pay_ic_sbp = 2131231606;
        public static final int sdk_pay_ic_selected_coupon = 2131231607;
        public static final int sdk_pay_ic_snackbar_error = 2131231608;
        public static final int sdk_pay_illustration_fail_result = 2131231609;
        public static final int sdk_pay_illustration_mail_success = 2131231610;
        public static final int sdk_pay_illustration_sber_pay_logo = 2131231611;
        public static final int sdk_pay_illustration_sbp_full_logo = 2131231612;
        public static final int sdk_pay_illustration_success_result = 2131231613;
        public static final int sdk_pay_im_coupon_connection_error = 2131231614;
        public static final int sdk_pay_medium_button_background = 2131231615;
        public static final int sdk_pay_no_user_avatar = 2131231616;
        public static final int sdk_pay_payment_method_background = 2131231617;
        public static final int sdk_pay_payment_method_item_background = 2131231618;
        public static final int sdk_pay_ripple_foreground = 2131231619;
        public static final int sdk_pay_selected_payment_method_background = 2131231620;
        public static final int sdk_pay_selected_payment_method_item_background = 2131231621;

        private drawable() {
        }
    }

    public static final class font {
        public static final int vksans_font_family = 2131296267;
        public static final int vksans_medium = 2131296268;
        public static final int vksans_regular = 2131296269;
        public static final int vksans_semibold = 2131296270;

        private font() {
        }
    }

    public static final class id {
        public static final int auth_web_view = 2131361917;
        public static final int bank_app_logo = 2131361922;
        public static final int bank_app_name = 2131361923;
        public static final int bank_apps_content = 2131361924;
        public static final int bank_apps_list = 2131361925;
        public static final int bank_apps_progress_indicator = 2131361926;
        public static final int bank_logo = 2131361927;
        public static final int basic_purchase_button_layout = 2131361935;
        public static final int bottom_sheet_root = 2131362012;
        public static final int button_container = 2131362023;
        public static final int cancel_button = 2131362026;
        public static final int card_bank_icon = 2131362027;
        public static final int card_info = 2131362028;
        public static final int card_number = 2131362029;
        public static final int card_payment_system = 2131362030;
        public static final int close_button = 2131362084;
        public static final int conditions_link = 2131362089;
        public static final int content_layout = 2131362095;
        public static final int coupon_connection_error = 2131362100;
        public static final int coupon_content_layout = 2131362101;
        public static final int coupon_item = 2131362102;
        public static final int coupon_item_description = 2131362103;
        public static final int coupon_item_interval = 2131362104;
        public static final int coupon_item_nominal = 2131362105;
        public static final int coupon_progress_indicator = 2131362106;
        public static final int coupon_selected_check = 2131362107;
        public static final int coupon_unselect_progress_indicator = 2131362108;
        public static final int coupons_cell_layout = 2131362109;
        public static final int coupons_count = 2131362110;
        public static final int coupons_list = 2131362111;
        public static final int details_discount_icon = 2131362130;
        public static final int details_original_price = 2131362131;
        public static final int discount = 2131362138;
        public static final int discount_layout = 2131362139;
        public static final int email_field = 2131362175;
        public static final int email_input = 2131362176;
        public static final int email_input_content = 2131362177;
        public static final int email_value_text = 2131362179;
        public static final int empty_content = 2131362181;
        public static final int error_buttons_content = 2131362187;
        public static final int error_message_content = 2131362188;
        public static final int no_bank_apps_text = 2131362874;
        public static final int open_coupon_list_icon = 2131362886;
        public static final int original_price = 2131362901;
        public static final int pay_container = 2131362914;
        public static final int pay_title = 2131362915;
        public static final int payment_method_block = 2131362916;
        public static final int payment_methods = 2131362917;
        public static final int payment_methods_button = 2131362918;
        public static final int payment_methods_list = 2131362919;
        public static final int payment_methods_progress_indicator = 2131362920;
        public static final int payment_methods_toolbar = 2131362921;
        public static final int payment_system_logo = 2131362922;
        public static final int payment_web_view = 2131362923;
        public static final int price = 2131362932;
        public static final int price_cell = 2131362933;
        public static final int price_details_layout = 2131362934;
        public static final int product_details = 2131362936;
        public static final int product_image = 2131362937;
        public static final int product_subtitle = 2131362938;
        public static final int product_title = 2131362939;
        public static final int progress_content = 2131362941;
        public static final int progress_indicator = 2131362943;
        public static final int progress_indicator_layout = 2131362944;
        public static final int promo_tariff_cell = 2131362945;
        public static final int promo_tariff_interval = 2131362946;
        public static final int promo_tariff_price = 2131362947;
        public static final int purchase_button = 2131362948;
        public static final int purchase_interval = 2131362949;
        public static final int receipt_sending_progress_indicator = 2131362957;
        public static final int result_content = 2131362962;
        public static final int result_image = 2131362963;
        public static final int result_message = 2131362964;
        public static final int retry_button = 2131362965;
        public static final int root_bottom_sheet = 2131362975;
        public static final int sber_pay_button_icon = 2131362982;
        public static final int sber_pay_item_content_layout = 2131362983;
        public static final int sber_pay_purchase_button = 2131362984;
        public static final int sber_pay_purchase_button_price = 2131362985;
        public static final int sbp_button_icon = 2131362986;
        public static final int sbp_item_content_layout = 2131362987;
        public static final int sbp_logo = 2131362988;
        public static final int sbp_purchase_button = 2131362989;
        public static final int sbp_purchase_button_price = 2131362990;
        public static final int sdk_pay_rustore_logo = 2131362998;
        public static final int selected_coupon_nominal = 2131363012;
        public static final int selected_coupon_nominal_layout = 2131363013;
        public static final int selection_marker = 2131363014;
        public static final int send_receipt_button = 2131363016;
        public static final int standard_tariff_cell = 2131363050;
        public static final int standard_tariff_interval = 2131363051;
        public static final int standard_tariff_price = 2131363052;
        public static final int start_tariff_cell = 2131363057;
        public static final int start_tariff_interval = 2131363058;
        public static final int start_tariff_price = 2131363059;
        public static final int subscription_promo_tariff_purchase_content = 2131363068;
        public static final int subscription_tariffs_layout = 2131363069;
        public static final int subscription_total_price = 2131363070;
        public static final int success_send_title = 2131363071;
        public static final int test_mode_marker = 2131363089;
        public static final int test_mode_marker_spaser = 2131363090;
        public static final int toolbar_close_icon = 2131363116;
        public static final int toolbar_title = 2131363119;
        public static final int total_price = 2131363122;
        public static final int unauthorized_conditions_content = 2131363139;
        public static final int unselect_coupon_icon = 2131363144;
        public static final int user_avatar = 2131363147;
        public static final int user_info = 2131363148;
        public static final int user_info_action_icon = 2131363149;
        public static final int user_name = 2131363150;

        private id() {
        }
    }

    public static final class integer {
        public static final int sdk_pay_fade_anim_duration_ms = 2131427413;
        public static final int sdk_pay_translate_anim_duration_ms = 2131427414;

        private integer() {
        }
    }

    public static final class layout {
        public static final int sdk_pay_bank_app_item = 2131558828;
        public static final int sdk_pay_bank_apps_fragment = 2131558829;
        public static final int sdk_pay_calculations_cell = 2131558830;
        public static final int sdk_pay_coupon_item = 2131558831;
        public static final int sdk_pay_coupon_list_layout = 2131558832;
        public static final int sdk_pay_coupons_cell = 2131558833;
        public static final int sdk_pay_coupons_connection_error_layout = 2131558834;
        public static final int sdk_pay_expandable_product_details_layout = 2131558835;
        public static final int sdk_pay_external_payment_result_fragment = 2131558836;
        public static final int sdk_pay_initial_bottom_sheet_layout = 2131558837;
        public static final int sdk_pay_new_card_item = 2131558838;
        public static final int sdk_pay_pay_title_layout = 2131558839;
        public static final int sdk_pay_payment_method_cell = 2131558840;
        public static final int sdk_pay_payment_method_new_card_item = 2131558841;
        public static final int sdk_pay_payment_method_saved_card_item = 2131558842;
        public static final int sdk_pay_payment_method_sber_pay_item = 2131558843;
        public static final int sdk_pay_payment_method_sbp_item = 2131558844;
        public static final int sdk_pay_payment_methods_fragment = 2131558845;
        public static final int sdk_pay_payment_progress_layout = 2131558846;
        public static final int sdk_pay_product_details_layout = 2131558847;
        public static final int sdk_pay_purchase_button_layout = 2131558848;
        public static final int sdk_pay_purchase_creation_layout = 2131558849;
        public static final int sdk_pay_purchase_price_cell = 2131558850;
        public static final int sdk_pay_purchase_result_fragment = 2131558851;
        public static final int sdk_pay_purchase_with_new_card_fragment = 2131558852;
        public static final int sdk_pay_purchase_with_saved_card_fragment = 2131558853;
        public static final int sdk_pay_purchase_with_sber_pay_fragment = 2131558854;
        public static final int sdk_pay_receipt_sending_fragment = 2131558855;
        public static final int sdk_pay_saved_card_item = 2131558856;
        public static final int sdk_pay_sber_pay_item = 2131558857;
        public static final int sdk_pay_sber_pay_purchase_button = 2131558858;
        public static final int sdk_pay_sbp_item = 2131558859;
        public static final int sdk_pay_sbp_purchase_button = 2131558860;
        public static final int sdk_pay_sub_promo_tariff_purchase_layout = 2131558861;
        public static final int sdk_pay_subscription_tariffs_cell = 2131558862;
        public static final int sdk_pay_success_receipt_sending_fragment = 2131558863;
        public static final int sdk_pay_toolbar_layout = 2131558864;
        public static final int sdk_pay_unauthorized_conditions_layout = 2131558865;
        public static final int sdk_pay_user_info_layout = 2131558866;
        public static final int sdk_pay_web_auth_fragment = 2131558867;

        private layout() {
        }
    }

    public static final class plurals {
        public static final int sdk_pay_days_count = 2131820547;
        public static final int sdk_pay_months_count = 2131820548;
        public static final int sdk_pay_years_count = 2131820549;

        private plurals() {
        }
    }

    public static final class raw {
        public static final int harica_dv_tls_rsa = 2131886086;
        public static final int harica_tls_rsa_root = 2131886087;
        public static final int mail_ru_infrastructure_root = 2131886090;
        public static final int ministry_of_digital_root = 2131886091;
        public static final int ministry_of_digital_sub = 2131886092;
        public static final int vk_ca = 2131886102;
        public static final int vk_mail_ca = 2131886103;

        private raw() {
        }
    }

    public static final class string {
        public static final int default_open_error = 2131951775;
        public static final int payment_result_success_message = 2131952097;
        public static final int sdk_pay_application_purchase_subtitle = 2131952115;
        public static final int sdk_pay_bank_apps_empty_text = 2131952116;
        public static final int sdk_pay_bank_apps_subtitle = 2131952117;
        public static final int sdk_pay_bank_apps_title = 2131952118;
        public static final int sdk_pay_cancel_action = 2131952119;
        public static final int sdk_pay_coast_title = 2131952120;
        public static final int sdk_pay_coupon_connection_error_message = 2131952121;
        public static final int sdk_pay_coupon_connection_error_title = 2131952122;
        public static final int sdk_pay_coupon_connection_update = 2131952123;
        public static final int sdk_pay_coupon_end_date_title = 2131952124;
        public static final int sdk_pay_coupon_select_locked_message = 2131952125;
        public static final int sdk_pay_coupon_selection_connection_error = 2131952126;
        public static final int sdk_pay_coupon_selection_error = 2131952127;
        public static final int sdk_pay_coupon_unselect_error = 2131952128;
        public static final int sdk_pay_coupon_unselect_locked_message = 2131952129;
        public static final int sdk_pay_coupons_title = 2131952130;
        public static final int sdk_pay_discount_title = 2131952131;
        public static final int sdk_pay_email_hint = 2131952132;
        public static final int sdk_pay_empty_field_text = 2131952133;
        public static final int sdk_pay_enter_email_text = 2131952134;
        public static final int sdk_pay_error_already_purchased_app = 2131952135;
        public static final int sdk_pay_error_already_purchased_product = 2131952136;
        public static final int sdk_pay_error_cannot_purchase_app = 2131952137;
        public static final int sdk_pay_error_cannot_purchase_product = 2131952138;
        public static final int sdk_pay_error_cant_pay = 2131952139;
        public static final int sdk_pay_error_common = 2131952140;
        public static final int sdk_pay_error_invalid_console_app_id = 2131952141;
        public static final int sdk_pay_error_invalid_purchase = 2131952142;
        public static final int sdk_pay_error_rustore_not_installed = 2131952143;
        public static final int sdk_pay_error_rustore_outdated = 2131952144;
        public static final int sdk_pay_error_rustore_unauthorized = 2131952145;
        public static final int sdk_pay_error_unknown_purchase_status = 2131952146;
        public static final int sdk_pay_failure_receipt_sending_text = 2131952147;
        public static final int sdk_pay_one_time_purchase_title = 2131952148;
        public static final int sdk_pay_payment_method_more = 2131952149;
        public static final int sdk_pay_payment_method_new_card = 2131952150;
        public static final int sdk_pay_payment_method_sber_pay = 2131952151;
        public static final int sdk_pay_payment_method_sbp = 2131952152;
        public static final int sdk_pay_payment_method_title = 2131952153;
        public static final int sdk_pay_payment_result_bank_app_error_message = 2131952154;
        public static final int sdk_pay_payment_result_failure_message = 2131952155;
        public static final int sdk_pay_payment_result_payment_methods_button = 2131952156;
        public static final int sdk_pay_proceed_purchase_button = 2131952157;
        public static final int sdk_pay_product_purchase_subtitle = 2131952158;
        public static final int sdk_pay_purchase_button = 2131952159;
        public static final int sdk_pay_retry_action = 2131952160;
        public static final int sdk_pay_send_check_text = 2131952161;
        public static final int sdk_pay_send_receipt_by_mail_text = 2131952162;
        public static final int sdk_pay_subs_combine_period_purchase_interval_title = 2131952163;
        public static final int sdk_pay_subs_not_required_period_purchase_button = 2131952164;
        public static final int sdk_pay_subs_promo_period_price_title = 2131952165;
        public static final int sdk_pay_subs_promo_period_purchase_interval_title = 2131952166;
        public static final int sdk_pay_subs_promo_period_purchase_title = 2131952167;
        public static final int sdk_pay_subs_single_standard_period_details_title = 2131952168;
        public static final int sdk_pay_subs_standard_period_details_title = 2131952169;
        public static final int sdk_pay_subs_standard_period_price_title = 2131952170;
        public static final int sdk_pay_subs_standard_period_purchase_button = 2131952171;
        public static final int sdk_pay_subs_standard_period_purchase_interval_title = 2131952172;
        public static final int sdk_pay_subs_start_period_details_title = 2131952173;
        public static final int sdk_pay_subs_start_period_price_title = 2131952174;
        public static final int sdk_pay_subs_start_period_purchase_interval_title = 2131952175;
        public static final int sdk_pay_subscription_purchase_subtitle = 2131952176;
        public static final int sdk_pay_success_receipt_sending_action_text = 2131952177;
        public static final int sdk_pay_success_receipt_sending_text = 2131952178;
        public static final int sdk_pay_test_purchase_mode = 2131952179;
        public static final int sdk_pay_to_pay_title = 2131952180;
        public static final int sdk_pay_unauthorized_user_purchase_conditions_end = 2131952181;
        public static final int sdk_pay_unauthorized_user_purchase_conditions_start = 2131952182;
        public static final int sdk_pay_waiting_payment_result_text = 2131952183;
        public static final int sdk_pay_wrong_email_text = 2131952184;

        private string() {
        }
    }

    public static final class style {
        public static final int Body_Body10 = 2132017443;
        public static final int Body_Body30 = 2132017444;
        public static final int BottomSheetStyle = 2132017445;
        public static final int Captions_Caption20 = 2132017447;
        public static final int EmailTextInputHandle = 2132017468;
        public static final int Headlines_Headline20 = 2132017501;
        public static final int RuStorePayBottomSheetDialogTheme = 2132017573;
        public static final int Subheadline10 = 2132017637;
        public static final int Subheadline20 = 2132017638;
        public static final int Theme_ActionButton = 2132017764;
        public static final int Theme_MediumButton = 2132017872;
        public static final int Theme_RuStorePay = 2132017873;
        public static final int Theme_RuStorePay_Dark = 2132017874;
        public static final int Theme_RuStorePay_Light = 2132017875;

        private style() {
        }
    }

    public static final class styleable {
        public static final int SdkTheme_sdk_pay_bg_secondary = 0;
        public static final int SdkTheme_sdk_pay_divider_primary = 1;
        public static final int SdkTheme_sdk_pay_icon_accent = 2;
        public static final int SdkTheme_sdk_pay_icon_constant = 3;
        public static final int SdkTheme_sdk_pay_icon_negative = 4;
        public static final int SdkTheme_sdk_pay_icon_primary = 5;
        public static final int SdkTheme_sdk_pay_icon_quaternary = 6;
        public static final int SdkTheme_sdk_pay_icon_tertiary = 7;
        public static final int SdkTheme_sdk_pay_rainbow_green = 8;
        public static final int SdkTheme_sdk_pay_rainbow_purple = 9;
        public static final int SdkTheme_sdk_pay_rainbow_purple_subdued = 10;
        public static final int SdkTheme_sdk_pay_rainbow_raspberry_pink = 11;
        public static final int SdkTheme_sdk_pay_rainbow_red = 12;
        public static final int SdkTheme_sdk_pay_rainbow_violet = 13;
        public static final int SdkTheme_sdk_pay_sber_pay_button_color = 14;
        public static final int SdkTheme_sdk_pay_sbp_button_color = 15;
        public static final int SdkTheme_sdk_pay_sbp_icon_text_color = 16;
        public static final int SdkTheme_sdk_pay_snackbar_color = 17;
        public static final int SdkTheme_sdk_pay_stroke_accent = 18;
        public static final int SdkTheme_sdk_pay_stroke_negative = 19;
        public static final int SdkTheme_sdk_pay_stroke_primary = 20;
        public static final int SdkTheme_sdk_pay_stroke_tertiary = 21;
        public static final int SdkTheme_sdk_pay_surface_accent = 22;
        public static final int SdkTheme_sdk_pay_surface_input = 23;
        public static final int SdkTheme_sdk_pay_surface_primary = 24;
        public static final int SdkTheme_sdk_pay_surface_secondary = 25;
        public static final int SdkTheme_sdk_pay_surface_tertiary = 26;
        public static final int SdkTheme_sdk_pay_text_accent = 27;
        public static final int SdkTheme_sdk_pay_text_negative = 28;
        public static final int SdkTheme_sdk_pay_text_primary = 29;
        public static final int SdkTheme_sdk_pay_text_quaternary_constant = 30;
        public static final int SdkTheme_sdk_pay_text_secondary = 31;
        public static final int SdkTheme_sdk_pay_text_tertiary = 32;
        public static final int[] SdkTheme = {R.attr.sdk_pay_bg_secondary, R.attr.sdk_pay_divider_primary, R.attr.sdk_pay_icon_accent, R.attr.sdk_pay_icon_constant, R.attr.sdk_pay_icon_negative, R.attr.sdk_pay_icon_primary, R.attr.sdk_pay_icon_quaternary, R.attr.sdk_pay_icon_tertiary, R.attr.sdk_pay_rainbow_green, R.attr.sdk_pay_rainbow_purple, R.attr.sdk_pay_rainbow_purple_subdued, R.attr.sdk_pay_rainbow_raspberry_pink, R.attr.sdk_pay_rainbow_red, R.attr.sdk_pay_rainbow_violet, R.attr.sdk_pay_sber_pay_button_color, R.attr.sdk_pay_sbp_button_color, R.attr.sdk_pay_sbp_icon_text_color, R.attr.sdk_pay_snackbar_color, R.attr.sdk_pay_stroke_accent, R.attr.sdk_pay_stroke_negative, R.attr.sdk_pay_stroke_primary, R.attr.sdk_pay_stroke_tertiary, R.attr.sdk_pay_surface_accent, R.attr.sdk_pay_surface_input, R.attr.sdk_pay_surface_primary, R.attr.sdk_pay_surface_secondary, R.attr.sdk_pay_surface_tertiary, R.attr.sdk_pay_text_accent, R.attr.sdk_pay_text_negative, R.attr.sdk_pay_text_primary, R.attr.sdk_pay_text_quaternary_constant, R.attr.sdk_pay_text_secondary, R.attr.sdk_pay_text_tertiary};

        private styleable() {
        }
    }
}
