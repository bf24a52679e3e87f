package com.dorvozo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int enrollment_background = 2131034213;
        public static int enrollment_border = 2131034214;
        public static int enrollment_pending = 2131034215;
        public static int enrollment_primary = 2131034216;
        public static int enrollment_primary_light = 2131034217;
        public static int enrollment_success = 2131034218;
        public static int enrollment_text = 2131034219;
        public static int enrollment_text_muted = 2131034220;
        public static int face_enrollment_camera = 2131034223;
        public static int face_enrollment_muted = 2131034224;
        public static int face_enrollment_outline = 2131034225;
        public static int face_enrollment_primary = 2131034226;
        public static int face_enrollment_progress_track = 2131034227;
        public static int face_enrollment_screen = 2131034228;
        public static int face_enrollment_text = 2131034229;
        public static int ui_border = 2131035098;
        public static int ui_danger = 2131035099;
        public static int ui_info = 2131035100;
        public static int ui_muted = 2131035101;
        public static int ui_primary = 2131035102;
        public static int ui_primary_light = 2131035103;
        public static int ui_primary_soft = 2131035104;
        public static int ui_screen = 2131035105;
        public static int ui_success = 2131035106;
        public static int ui_surface = 2131035107;
        public static int ui_text = 2131035108;
        public static int ui_warning = 2131035109;
        public static int white = 2131035110;
    }

    public static final class dimen {
        private dimen() {}
        public static int auth_action_gap = 2131099730;
        public static int auth_footer_gap = 2131099731;
        public static int auth_form_gap = 2131099732;
        public static int auth_logo_size = 2131099733;
        public static int auth_top_padding = 2131099734;
        public static int face_camera_height = 2131099799;
        public static int page_horizontal_padding = 2131100770;
        public static int page_vertical_padding = 2131100771;
        public static int splash_logo_size = 2131100772;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_button_primary = 2131165306;
        public static int bg_card_white = 2131165307;
        public static int bg_enrollment_badge = 2131165308;
        public static int bg_enrollment_card = 2131165309;
        public static int bg_enrollment_face_placeholder = 2131165310;
        public static int bg_enrollment_step_active = 2131165311;
        public static int bg_enrollment_step_complete = 2131165312;
        public static int bg_enrollment_step_pending = 2131165313;
        public static int bg_enrollment_tip = 2131165314;
        public static int bg_face_camera_panel = 2131165315;
        public static int bg_face_progress_active = 2131165316;
        public static int bg_face_progress_pending = 2131165317;
        public static int bg_hadir_logo_tile = 2131165318;
        public static int bg_input = 2131165319;
        public static int bg_input_uikit = 2131165320;
        public static int bg_logo_circle = 2131165321;
        public static int bg_logo_primary = 2131165322;
        public static int bg_splash_logo = 2131165323;
        public static int hadir_icon_background = 2131165358;
        public static int hadir_launcher_foreground = 2131165359;
        public static int hadir_logo = 2131165360;
        public static int ic_attendance_refresh = 2131165362;
        public static int ic_face_enrollment = 2131165373;
        public static int ic_launcher_background = 2131165375;
        public static int ic_launcher_foreground = 2131165376;
        public static int ic_visibility = 2131165386;
        public static int ic_visibility_off = 2131165387;
    }

    public static final class font {
        private font() {}
        public static int inter = 2131230720;
    }

    public static final class id {
        private id() {}
        public static int btnBatalPendaftaranWajah = 2131296363;
        public static int btnLanjutEnrollment = 2131296364;
        public static int btnMasuk = 2131296365;
        public static int btnMulaiPendaftaranWajah = 2131296366;
        public static int btnRegister = 2131296367;
        public static int btnSelesaiEnrollment = 2131296368;
        public static int cameraPendaftaran = 2131296372;
        public static int etKataSandi = 2131296456;
        public static int etNik = 2131296457;
        public static int etRegisterEmail = 2131296458;
        public static int etRegisterNama = 2131296459;
        public static int etRegisterNik = 2131296460;
        public static int etRegisterPassword = 2131296461;
        public static int panduanWajah = 2131296643;
        public static int panelKonfirmasiWajah = 2131296644;
        public static int petunjukPendaftaran = 2131296656;
        public static int previewKamera = 2131296661;
        public static int progressBagian1 = 2131296662;
        public static int progressBagian2 = 2131296663;
        public static int progressBagian3 = 2131296664;
        public static int progressPendaftaran = 2131296665;
        public static int rootFaceEnrollment = 2131296679;
        public static int rootFaceEnrollmentPersiapan = 2131296680;
        public static int spRegisterBagian = 2131296721;
        public static int tvArahWajah = 2131296798;
        public static int tvKeLogin = 2131296799;
        public static int tvLupaKataSandi = 2131296800;
        public static int tvNamaKonfirmasi = 2131296801;
        public static int tvNikKonfirmasi = 2131296802;
        public static int tvRegister = 2131296803;
        public static int tvStatusAwal = 2131296804;
        public static int tvStatusDaftar = 2131296805;
        public static int tvStatusDeteksi = 2131296806;
        public static int tvStatusLogin = 2131296807;
        public static int tvTahap = 2131296808;
        public static int tvTogglePassword = 2131296809;
        public static int tvToggleRegisterPassword = 2131296810;
    }

    public static final class layout {
        private layout() {}
        public static int activity_face_enrollment = 2131492892;
        public static int activity_face_enrollment_persiapan = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_register = 2131492895;
        public static int activity_splash = 2131492896;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int hadir_launcher = 2131623936;
        public static int hadir_launcher_round = 2131623937;
        public static int ic_launcher = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }

    public static final class string {
        private string() {}
        public static int app_descriptor = 2131755036;
        public static int app_name = 2131755037;
        public static int app_tagline = 2131755038;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_DorvoZo = 2131820618;
        public static int Theme_DorvoZo = 2131821202;
        public static int UiInput = 2131821555;
        public static int UiLabel = 2131821556;
        public static int UiPrimaryButton = 2131821557;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
