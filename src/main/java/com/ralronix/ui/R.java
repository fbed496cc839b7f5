package com.ralronix.ui;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_margin_none=0x7f040001;
        public static final int activity_vertical_margin=0x7f040002;
    }
    public static final class drawable {
        public static final int border=0x7f020000;
        public static final int border_small_radius=0x7f020001;
        public static final int fkui_background=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int light_border=0x7f020004;
        public static final int mediaplayer=0x7f020005;
        public static final int splash_icon=0x7f020006;
        public static final int video=0x7f020007;
        public static final int x18=0x7f020008;
        public static final int x18_white=0x7f020009;
    }
    public static final class id {
        public static final int btn_adult_video=0x7f070007;
        public static final int btn_applications=0x7f070002;
        public static final int btn_charge_video=0x7f070005;
        public static final int btn_charge_video2=0x7f070006;
        public static final int btn_child_video=0x7f070008;
        public static final int btn_child_video2=0x7f070009;
        public static final int btn_free_video=0x7f070004;
        public static final int btn_set_language=0x7f070003;
        public static final int btn_settings=0x7f070001;
        public static final int btn_video_on_demand=0x7f070000;
        public static final int content_wrapper=0x7f07000d;
        public static final int dialog_confirm_play_video_info=0x7f07001d;
        public static final int dialog_confirm_play_video_passward=0x7f07001e;
        public static final int dialog_video_image=0x7f07001f;
        public static final int dialog_video_infro_scroll_wrapper=0x7f070021;
        public static final int dialog_video_intro=0x7f070022;
        public static final int dialog_video_name=0x7f070020;
        public static final int layout_menu=0x7f070023;
        public static final int menu_button_environment=0x7f070026;
        public static final int menu_button_introduce=0x7f070024;
        public static final int menu_button_restaurant=0x7f070028;
        public static final int menu_button_room=0x7f070027;
        public static final int menu_button_service=0x7f070025;
        public static final int menu_wrapper=0x7f07001c;
        public static final int preview_video_player=0x7f070011;
        public static final int preview_video_player_image=0x7f070012;
        public static final int textView=0x7f07000a;
        public static final int textView2=0x7f07000b;
        public static final int video_list_subtitle=0x7f07000f;
        public static final int video_list_title=0x7f07000e;
        public static final int video_list_video_title=0x7f070013;
        public static final int video_on_demand_description=0x7f07001b;
        public static final int video_on_demand_title=0x7f07001a;
        public static final int video_preview_wrapper=0x7f070010;
        public static final int video_type_adult_video=0x7f070019;
        public static final int video_type_adult_video_text=0x7f070018;
        public static final int video_type_adult_video_wrapper=0x7f070017;
        public static final int video_type_free_video=0x7f070016;
        public static final int video_type_free_video_text=0x7f070015;
        public static final int video_type_free_video_wrapper=0x7f070014;
        public static final int view_web_content=0x7f07000c;
    }
    public static final class layout {
        public static final int activity_develop_tool=0x7f030000;
        public static final int activity_video_list=0x7f030001;
        public static final int activity_video_on_demand=0x7f030002;
        public static final int activity_web_page=0x7f030003;
        public static final int dialog_confirm_play_video=0x7f030004;
        public static final int dialog_video_information=0x7f030005;
        public static final int menu_about_capital=0x7f030006;
        public static final int video_list_item=0x7f030007;
    }
    public static final class string {
        public static final int adult_video=0x7f060000;
        public static final int alert=0x7f060001;
        public static final int alert_message_for_adult_video=0x7f060002;
        public static final int app_name=0x7f060003;
        public static final int applications=0x7f060004;
        public static final int branch_introduce=0x7f060005;
        public static final int cancel=0x7f060006;
        public static final int charge_information=0x7f060007;
        public static final int charged_video=0x7f060008;
        public static final int charged_video2=0x7f060009;
        public static final int child_video=0x7f06000a;
        public static final int child_video2=0x7f06000b;
        public static final int contact_front_desk_for_password=0x7f06000c;
        public static final int environment=0x7f06000d;
        public static final int free_video=0x7f06000e;
        public static final int incorrect_password=0x7f06000f;
        public static final int notice=0x7f060010;
        public static final int ok=0x7f060011;
        public static final int please_enter_the_password=0x7f060012;
        public static final int request_authentication=0x7f060013;
        public static final int request_authentication_confirm=0x7f060014;
        public static final int restaurant=0x7f060015;
        public static final int room_introduce=0x7f060016;
        public static final int service_and_facilities=0x7f060017;
        public static final int set_language=0x7f060018;
        public static final int settings=0x7f060019;
        public static final int video_information=0x7f06001a;
        public static final int video_on_demand=0x7f06001b;
        public static final int video_on_demand_description=0x7f06001c;
        public static final int you_select_adult_video=0x7f06001d;
        public static final int you_select_charge_video=0x7f06001e;
    }
    public static final class style {
        public static final int APPTheme=0x7f050001;
        public static final int AppBaseTheme=0x7f050000;
    }
}
