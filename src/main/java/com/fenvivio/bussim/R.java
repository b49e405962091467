package com.fenvivio.bussim;

public final class R {

    public static final class raw {

        public static final int ai_boarding_done_full = 0x7f040000;
        public static final int ai_bw_alighted = 0x7f040001;
        public static final int ai_bw_boarded = 0x7f040002;
        public static final int ai_bw_current = 0x7f040003;
        public static final int ai_bw_host_welcome = 0x7f040004;
        public static final int ai_bw_one = 0x7f040005;
        public static final int ai_bw_passenger = 0x7f040006;
        public static final int ai_bw_passenger2 = 0x7f040007;
        public static final int ai_bw_please_board = 0x7f040008;
        public static final int ai_done_part1 = 0x7f040009;
        public static final int ai_done_part2 = 0x7f04000a;
        public static final int ai_ev_achievement = 0x7f04000b;
        public static final int ai_ev_bigger = 0x7f04000c;
        public static final int ai_ev_bus_bigger = 0x7f04000d;
        public static final int ai_ev_fail = 0x7f04000e;
        public static final int ai_ev_lowfuel = 0x7f04000f;
        public static final int ai_ev_nofuel = 0x7f040010;
        public static final int ai_ev_success = 0x7f040011;
        public static final int ai_ev_upgrade = 0x7f040012;
        public static final int ai_popup_confirm = 0x7f040013;
        public static final int ai_popup_detail = 0x7f040014;
        public static final int ai_popup_request = 0x7f040015;
        public static final int ai_popup_title = 0x7f040016;
        public static final int ai_req_accepted = 0x7f040017;
        public static final int ai_req_arrived = 0x7f040018;
        public static final int ai_req_ask = 0x7f040019;
        public static final int ai_req_hail = 0x7f04001a;
        public static final int ai_req_new = 0x7f04001b;
        public static final int ai_req_rejected = 0x7f04001c;
        public static final int ai_safe_crash = 0x7f04001d;
        public static final int ai_safe_fog = 0x7f04001e;
        public static final int ai_safe_late_brake = 0x7f04001f;
        public static final int ai_safe_night = 0x7f040020;
        public static final int ai_safe_rain = 0x7f040021;
        public static final int ai_safe_red_violation = 0x7f040022;
        public static final int ai_safe_time_low = 0x7f040023;
        public static final int ai_safe_unsafe_stop = 0x7f040024;
        public static final int ai_st_approach = 0x7f040025;
        public static final int ai_st_boarding_done = 0x7f040026;
        public static final int ai_st_close_go = 0x7f040027;
        public static final int ai_st_endline = 0x7f040028;
        public static final int ai_st_stopnow = 0x7f040029;
        public static final int ai_st_stopped = 0x7f04002a;
        public static final int ai_turn_back = 0x7f04002b;
        public static final int ai_turn_correct = 0x7f04002c;
        public static final int ai_turn_left = 0x7f04002d;
        public static final int ai_turn_right = 0x7f04002e;
        public static final int ai_turn_straight = 0x7f04002f;
        public static final int ai_turn_warn_left = 0x7f040030;
        public static final int ai_turn_warn_right = 0x7f040031;
        public static final int ai_warn_ambulance = 0x7f040032;
        public static final int ai_warn_cyclist = 0x7f040033;
        public static final int ai_warn_pedestrian = 0x7f040034;
        public static final int ai_warn_pothole = 0x7f040035;
        public static final int ai_warn_radar = 0x7f040036;
        public static final int ai_warn_redlight = 0x7f040037;
        public static final int ai_warn_roadwork = 0x7f040038;
        public static final int ai_warn_speeding = 0x7f040039;
        public static final int ai_wel_board = 0x7f04003a;
        public static final int ai_wel_hello = 0x7f04003b;
        public static final int ai_wel_next_near = 0x7f04003c;
        public static final int ai_wel_safe_trip = 0x7f04003d;
        public static final int ai_wel_supervisor = 0x7f04003e;
        public static final int ai_wel_thanks = 0x7f04003f;
        public static final int ai_wel_waiting = 0x7f040040;
        public static final int amb_cabin = 0x7f040041;
        public static final int amb_rain = 0x7f040042;
        public static final int amb_station = 0x7f040043;
        public static final int amb_traffic = 0x7f040044;
        public static final int eng_high = 0x7f040045;
        public static final int eng_low = 0x7f040046;
        public static final int eng_mid = 0x7f040047;
        public static final int eng_start = 0x7f040048;
        public static final int sfx_achievement = 0x7f040049;
        public static final int sfx_applause = 0x7f04004a;
        public static final int sfx_bell = 0x7f04004b;
        public static final int sfx_board = 0x7f04004c;
        public static final int sfx_bonus = 0x7f04004d;
        public static final int sfx_brake = 0x7f04004e;
        public static final int sfx_brake_emergency = 0x7f04004f;
        public static final int sfx_bus_arrive = 0x7f040050;
        public static final int sfx_bus_pass = 0x7f040051;
        public static final int sfx_buy_fail = 0x7f040052;
        public static final int sfx_buy_ok = 0x7f040053;
        public static final int sfx_chime = 0x7f040054;
        public static final int sfx_click = 0x7f040055;
        public static final int sfx_coin = 0x7f040056;
        public static final int sfx_depart = 0x7f040057;
        public static final int sfx_door_close = 0x7f040058;
        public static final int sfx_door_close_clean = 0x7f040059;
        public static final int sfx_door_hydraulic = 0x7f04005a;
        public static final int sfx_door_open = 0x7f04005b;
        public static final int sfx_door_open_clean = 0x7f04005c;
        public static final int sfx_door_slam = 0x7f04005d;
        public static final int sfx_electric_bus = 0x7f04005e;
        public static final int sfx_error = 0x7f04005f;
        public static final int sfx_fail = 0x7f040060;
        public static final int sfx_glass = 0x7f040061;
        public static final int sfx_horn = 0x7f040062;
        public static final int sfx_horn_air = 0x7f040063;
        public static final int sfx_horn_car = 0x7f040064;
        public static final int sfx_horn_truck = 0x7f040065;
        public static final int sfx_impact = 0x7f040066;
        public static final int sfx_level_complete = 0x7f040067;
        public static final int sfx_levelup = 0x7f040068;
        public static final int sfx_scanner = 0x7f040069;
        public static final int sfx_select = 0x7f04006a;
        public static final int sfx_siren = 0x7f04006b;
        public static final int sfx_turn = 0x7f04006c;
        public static final int sfx_whoosh = 0x7f04006d;
        public static final int sfx_wrong = 0x7f04006e;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int developer = 0x7f050001;
        public static final int version_label = 0x7f050002;
    }

    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int accent_2 = 0x7f010001;
        public static final int bg = 0x7f010002;
        public static final int danger = 0x7f010003;
        public static final int ok = 0x7f010004;
        public static final int panel = 0x7f010005;
        public static final int panel_light = 0x7f010006;
        public static final int text = 0x7f010007;
        public static final int text_dim = 0x7f010008;
        public static final int warn = 0x7f010009;
    }

    public static final class id {
        public static final int action_accel = 0x7f020000;
        public static final int action_brake = 0x7f020001;
        public static final int action_decel = 0x7f020002;
        public static final int action_doors = 0x7f020003;
        public static final int action_hint = 0x7f020004;
        public static final int action_horn = 0x7f020005;
        public static final int action_status = 0x7f020006;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

}
