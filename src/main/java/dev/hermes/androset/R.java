package dev.hermes.androset;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int accent_dim = 2131034138;
        public static int bg = 2131034147;
        public static int border = 2131034148;
        public static int chip_bg = 2131034163;
        public static int danger = 2131034164;
        public static int surface = 2131035054;
        public static int surface_alt = 2131035055;
        public static int text = 2131035062;
        public static int text_dim = 2131035063;
        public static int text_muted = 2131035064;
        public static int warn = 2131035067;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165330;
    }

    public static final class id {
        private id() {}
        public static int appTitle = 2131230801;
        public static int backendBadge = 2131230812;
        public static int blockedLine = 2131230818;
        public static int btnClear = 2131230825;
        public static int btnConsole = 2131230826;
        public static int btnCopyAll = 2131230827;
        public static int btnPresets = 2131230828;
        public static int btnRestoreAll = 2131230829;
        public static int btnSetup = 2131230830;
        public static int chips = 2131230844;
        public static int filterGroup = 2131230921;
        public static int keyLine = 2131230966;
        public static int list = 2131230975;
        public static int logScroll = 2131230978;
        public static int logText = 2131230979;
        public static int note = 2131231057;
        public static int root = 2131231110;
        public static int sectionHint = 2131231133;
        public static int sectionTitle = 2131231134;
        public static int statusLine = 2131231172;
        public static int stripe = 2131231175;
        public static int summary = 2131231178;
        public static int title = 2131231213;
        public static int toggle = 2131231216;
        public static int valueBadge = 2131231237;
    }

    public static final class layout {
        private layout() {}
        public static int activity_console = 2131427356;
        public static int activity_main = 2131427357;
        public static int item_section = 2131427376;
        public static int item_tweak = 2131427377;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int action_apply = 2131689499;
        public static int action_close = 2131689500;
        public static int action_console = 2131689501;
        public static int action_copy = 2131689502;
        public static int action_default = 2131689503;
        public static int action_grant_root = 2131689504;
        public static int action_open_write_settings = 2131689505;
        public static int action_presets = 2131689506;
        public static int action_restore_all = 2131689507;
        public static int action_setup = 2131689508;
        public static int app_name = 2131689510;
        public static int console_title = 2131689528;
        public static int filter_all = 2131689534;
        public static int filter_deprecated = 2131689535;
        public static int filter_modified = 2131689536;
        public static int filter_root = 2131689537;
    }

    public static final class style {
        private style() {}
        public static int Text_Mono = 2131755449;
        public static int Text_Section = 2131755450;
        public static int ThemeOverlay_Androset_Dialog = 2131755707;
        public static int Theme_Androset = 2131755601;
    }
}
