package com.lorvivio.android;

public final class R {

    public static final class anim {
        public static final int fade_in = 2130968576;
        public static final int gd_grow_from_bottom = 2130968577;
        public static final int gd_grow_from_bottomleft_to_topright = 2130968578;
        public static final int gd_grow_from_bottomright_to_topleft = 2130968579;
        public static final int gd_grow_from_top = 2130968580;
        public static final int gd_grow_from_topleft_to_bottomright = 2130968581;
        public static final int gd_grow_from_topright_to_bottomleft = 2130968582;
        public static final int gd_rack = 2130968583;
        public static final int gd_shrink_from_bottom = 2130968584;
        public static final int gd_shrink_from_bottomleft_to_topright = 2130968585;
        public static final int gd_shrink_from_bottomright_to_topleft = 2130968586;
        public static final int gd_shrink_from_top = 2130968587;
        public static final int gd_shrink_from_topleft_to_bottomright = 2130968588;
        public static final int gd_shrink_from_topright_to_bottomleft = 2130968589;
    }

    public static final class attr {
        public static final int animationSpeed = 2130771982;
        public static final int detatchFromList = 2130771981;
        public static final int dragndrop_background = 2130771979;
        public static final int expanded_height = 2130771977;
        public static final int grabber = 2130771978;
        public static final int hideListSelector = 2130771988;
        public static final int normal_height = 2130771976;
        public static final int remove_mode = 2130771980;
        public static final int startOffset = 2130771983;
        public static final int stickyStart = 2130771985;
        public static final int stopOffset = 2130771984;
        public static final int swipeOnClick = 2130771986;
        public static final int swipeOnLongClick = 2130771987;
        public static final int gdQuickActionBarStyle = 2130771968;
        public static final int gdQuickActionBarItemStyle = 2130771969;
        public static final int gdQuickActionGridStyle = 2130771970;
        public static final int gdQuickActionGridItemStyle = 2130771971;
        public static final int gdQuickActionListStyle = 2130771972;
        public static final int gdQuickActionListItemStyle = 2130771973;
        public static final int gdQuickActionMenuStyle = 2130771974;
        public static final int gdQuickActionMenuItemStyle = 2130771975;
    }

    public static final class color {
        public static final int black = 2131165191;
        public static final int dark_gray = 2131165195;
        public static final int darker_gray = 2131165196;
        public static final int gray = 2131165194;
        public static final int holo_blue = 2131165184;
        public static final int holo_blue_dark = 2131165185;
        public static final int holo_blue_highlight = 2131165186;
        public static final int holo_blue_highlight_dark = 2131165187;
        public static final int light_gray = 2131165193;
        public static final int lighter_gray = 2131165192;
        public static final int soft_blue = 2131165197;
        public static final int transparent_dark = 2131165189;
        public static final int transparent_half = 2131165188;
        public static final int white = 2131165190;
    }

    public static final class dimen {
        public static final int dialog_title_height = 2131296269;
        public static final int dialog_title_text_size = 2131296270;
        public static final int gd_action_bar_height = 2131296267;
        public static final int gd_arrow_offset = 2131296268;
        public static final int gd_drawable_height = 2131296262;
        public static final int gd_drawable_margin = 2131296263;
        public static final int gd_drawable_width = 2131296261;
        public static final int gd_item_view_half_height = 2131296259;
        public static final int gd_item_view_height = 2131296258;
        public static final int gd_item_view_padding_left = 2131296260;
        public static final int gd_progress_bar_height = 2131296265;
        public static final int gd_progress_bar_margin = 2131296266;
        public static final int gd_progress_bar_width = 2131296264;
        public static final int gd_separator_item_view_height = 2131296256;
        public static final int gd_separator_item_view_padding_left = 2131296257;
    }

    public static final class drawable {
        public static final int close = 2130837634;
        public static final int divider_dark = 2130837636;
        public static final int divider_light = 2130837637;
        public static final int facebook_icon = 2130837638;
        public static final int fb_btn_login_background = 2130837639;
        public static final int fb_btn_logout_background = 2130837640;
        public static final int gd_quick_action_arrow_up = 2130837641;
        public static final int gd_quick_action_background = 2130837642;
        public static final int gd_quick_action_bar_arrow_down = 2130837643;
        public static final int gd_quick_action_bar_background = 2130837644;
        public static final int gd_quick_action_bar_bottom_frame = 2130837645;
        public static final int gd_quick_action_bar_grip_left = 2130837646;
        public static final int gd_quick_action_bar_grip_right = 2130837647;
        public static final int gd_quick_action_bar_item = 2130837648;
        public static final int gd_quick_action_bar_item_normal = 2130837649;
        public static final int gd_quick_action_bar_item_pressed = 2130837650;
        public static final int gd_quick_action_bar_item_selected = 2130837651;
        public static final int gd_quick_action_grid_arrow_down = 2130837652;
        public static final int gd_quick_action_grid_bg = 2130837653;
        public static final int gd_quick_action_grid_bottom_frame = 2130837654;
        public static final int gd_quick_action_grid_selector = 2130837655;
        public static final int gd_quick_action_grid_selector_focused = 2130837656;
        public static final int gd_quick_action_grid_selector_pressed = 2130837657;
        public static final int gd_quick_action_list_background = 2130837658;
        public static final int gd_quick_action_list_selector = 2130837659;
        public static final int gd_quick_action_list_selector_pressed = 2130837660;
        public static final int gd_quick_action_menu_background_dark = 2130837661;
        public static final int gd_quick_action_menu_background_light = 2130837662;
        public static final int gd_quick_action_menu_selector = 2130837663;
        public static final int gd_quick_action_menu_selector_dark = 2130837664;
        public static final int gd_quick_action_top_frame = 2130837665;
        public static final int ic_menu_moreoverflow_normal_holo_dark = 2130837685;
        public static final int ic_menu_moreoverflow_normal_holo_light = 2130837686;
        public static final int ic_menu_search_holo_dark = 2130837691;
        public static final int ic_menu_search_holo_light = 2130837692;
        public static final int icon = 2130837705;
        public static final int progress_bg_holo_dark = 2130837717;
        public static final int progress_horizontal_holo_dark = 2130837718;
        public static final int progress_horizontal_indeterminate_holo = 2130837719;
        public static final int progress_primary_holo_dark = 2130837720;
        public static final int progress_secondary_holo_dark = 2130837721;
        public static final int progressbar_indeterminate_holo1 = 2130837723;
        public static final int progressbar_indeterminate_holo2 = 2130837724;
        public static final int progressbar_indeterminate_holo3 = 2130837725;
        public static final int progressbar_indeterminate_holo4 = 2130837726;
        public static final int progressbar_indeterminate_holo5 = 2130837727;
        public static final int progressbar_indeterminate_holo6 = 2130837728;
        public static final int progressbar_indeterminate_holo7 = 2130837729;
        public static final int progressbar_indeterminate_holo8 = 2130837730;
        public static final int spinner_background_holo_dark = 2130837731;
        public static final int spinner_default_holo_dark = 2130837732;
        public static final int spinner_disabled_holo_dark = 2130837733;
        public static final int spinner_focused_holo_dark = 2130837734;
        public static final int spinner_pressed_holo_dark = 2130837735;
        public static final int textfield_search_default_holo_dark = 2130837743;
        public static final int textfield_search_default_holo_light = 2130837744;
        public static final int textfield_search_selected_holo_dark = 2130837745;
        public static final int textfield_search_selected_holo_light = 2130837746;
        public static final int textfield_searchview_holo_dark = 2130837747;
        public static final int textfield_searchview_holo_light = 2130837748;
        public static final int transp = 2130837749;
    }

    public static final class id {
        public static final int none = 2131230720;
        public static final int fling = 2131230721;
        public static final int slide = 2131230722;
        public static final int slideRight = 2131230723;
        public static final int slideLeft = 2131230724;
        public static final int gd_segmented_bar = 2131230725;
        public static final int gd_segmented_content_view = 2131230726;
        public static final int gd_action_bar = 2131230727;
        public static final int gd_action_bar_host = 2131230728;
        public static final int gd_action_bar_content_view = 2131230729;
        public static final int gdi_header = 2131230810;
        public static final int gdi_footer = 2131230811;
        public static final int row = 2131230814;
        public static final int default_check = 2131230799;
        public static final int icon = 2131230801;
        public static final int list = 2131230800;
        public static final int name = 2131230802;
        public static final int gdi_rack = 2131230808;
        public static final int gdi_scroll = 2131230807;
        public static final int gdi_quick_action_items = 2131230809;
        public static final int gdi_quick_action_items_left = 2131230816;
        public static final int gdi_quick_action_items_right = 2131230817;
        public static final int title = 2131230815;
        public static final int gdi_arrow_up = 2131230806;
        public static final int gdi_arrow_down = 2131230812;
        public static final int gdi_grid = 2131230813;
        public static final int checkbox = 2131230818;
        public static final int choice = 2131230819;
        public static final int layout = 2131230820;
    }

    public static final class layout {
        public static final int dialog_intent_chooser = 2130903068;
        public static final int dialog_intent_chooser_row = 2130903069;
        public static final int gd_quick_action_bar = 2130903072;
        public static final int gd_quick_action_bar_item = 2130903073;
        public static final int gd_quick_action_grid = 2130903074;
        public static final int gd_quick_action_grid_item = 2130903075;
        public static final int gd_quick_action_list = 2130903076;
        public static final int gd_quick_action_list_item = 2130903077;
        public static final int gd_quick_action_menu = 2130903078;
        public static final int gd_quick_action_menu_dual = 2130903079;
        public static final int gd_quick_action_menu_item = 2130903080;
        public static final int gd_quick_action_menu_item_checkbox = 2130903081;
        public static final int gd_quick_action_menu_item_choice_item = 2130903082;
        public static final int gd_quick_action_menu_item_choices = 2130903083;
        public static final int gd_quick_action_menu_item_header_dark = 2130903084;
        public static final int gd_quick_action_menu_item_header_light = 2130903085;
    }

    public static final class string {
        public static final int service_google_plus_no_activity = 2131034117;
        public static final int service_twitter_no_activity = 2131034118;
        public static final int time_today = 2131034113;
        public static final int time_yesterday = 2131034114;
        public static final int txt_send_to = 2131034115;
        public static final int txt_set_default = 2131034116;
    }

    public static final class style {
        public static final int GreenDroid = 2131099650;
        public static final int GreenDroid_Widget = 2131099651;
        public static final int GreenDroid_Widget_QuickAction = 2131099652;
        public static final int GreenDroid_Widget_QuickAction_Bar = 2131099653;
        public static final int GreenDroid_Widget_QuickAction_Grid = 2131099654;
        public static final int GreenDroid_Widget_QuickAction_List = 2131099655;
        public static final int GreenDroid_Widget_QuickAction_Menu = 2131099656;
        public static final int GreenDroid_Widget_QuickAction_Item = 2131099657;
        public static final int GreenDroid_Widget_QuickAction_Bar_Item = 2131099658;
        public static final int GreenDroid_Widget_QuickAction_Grid_Item = 2131099659;
        public static final int GreenDroid_Widget_QuickAction_List_Item = 2131099660;
        public static final int GreenDroid_Widget_QuickAction_Menu_Item = 2131099661;
        public static final int GreenDroid_Animation = 2131099662;
        public static final int GreenDroid_Animation_PopDown = 2131099663;
        public static final int GreenDroid_Animation_PopDown_Left = 2131099664;
        public static final int GreenDroid_Animation_PopDown_Right = 2131099665;
        public static final int GreenDroid_Animation_PopDown_Center = 2131099666;
        public static final int GreenDroid_Animation_PopUp = 2131099667;
        public static final int GreenDroid_Animation_PopUp_Left = 2131099668;
        public static final int GreenDroid_Animation_PopUp_Right = 2131099669;
        public static final int GreenDroid_Animation_PopUp_Center = 2131099670;
        public static final int LorviVio = 2131099671;
        public static final int LorviVio_Dialog = 2131099672;
        public static final int LorviVio_Dialog_TitleBar = 2131099673;
        public static final int LorviVio_Dialog_TitleStyle = 2131099674;
        public static final int LorviVio_Dialog_Divider = 2131099675;
        public static final int Theme = 2131099676;
        public static final int Theme_NoTitleBar = 2131099677;
    }

    public static final class styleable {
        public static final int[] SwipeableListItem = {2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988};
        public static final int SwipeableListItem_detatchFromList = 0;
        public static final int SwipeableListItem_animationSpeed = 1;
        public static final int SwipeableListItem_startOffset = 2;
        public static final int SwipeableListItem_stopOffset = 3;
        public static final int SwipeableListItem_stickyStart = 4;
        public static final int SwipeableListItem_swipeOnClick = 5;
        public static final int SwipeableListItem_swipeOnLongClick = 6;
        public static final int SwipeableListItem_hideListSelector = 7;
        public static final int[] TouchListView = {2130771976, 2130771977, 2130771978, 2130771979, 2130771980};
        public static final int TouchListView_normal_height = 0;
        public static final int TouchListView_expanded_height = 1;
        public static final int TouchListView_grabber = 2;
        public static final int TouchListView_dragndrop_background = 3;
        public static final int TouchListView_remove_mode = 4;
    }
}
