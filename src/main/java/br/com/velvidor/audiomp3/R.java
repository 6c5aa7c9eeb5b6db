package br.com.velvidor.audiomp3;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_audio = 2131230888;
    }

    public static final class layout {
        private layout() {}

        public static int playx_video = 2131558466;
    }

    public static final class string {
        private string() {}

        public static int visualizer_wallpaper = 2131755222;
        public static int visualizer_wallpaper_description = 2131755223;
    }

    public static final class style {
        private style() {}

        public static int Theme_AudioMP3 = 2131820851;
        public static int Theme_AudioMP3_Base = 2131820852;
        public static int Theme_PlayX_FloatingPlayer = 2131820853;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths = 2131951617;
        public static int visualizer_wallpaper = 2131951618;
    }
}
