package com.echo.contact;

/**
 * R — Resource reference class for EchoContact.
 *
 * Maps resource names (like R.drawable.ic_echo_mic) to integer IDs.
 */
public final class R {

    private R() {}

    /** Drawable (icon/image) resource IDs */
    public static final class drawable {
        private drawable() {}

        public static int ic_echo_mic        = 0x7f040008;
        public static int ic_launcher_background = 0x7f040009;
    }

    /** Colour resource IDs */
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
    }

    /** String resource IDs */
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    /** Style resource IDs */
    public static final class style {
        private style() {}

        public static int Theme_EchoContact = 0x7f0b0008;
    }

    /** Mipmap (launcher icon) resource IDs */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }
}
