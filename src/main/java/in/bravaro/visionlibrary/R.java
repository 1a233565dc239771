package in.bravaro.visionlibrary;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon=0x7f080063;
        public static int library_icon_foreground=0x7f0800c9;
        public static int library_logo=0x7f0800ca;
        public static int viit_logo=0x7f0800fa;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int library_launcher=0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name=0x7f10001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme=0x7f110008;
        public static int LibraryPaymentTheme=0x7f11011e;

        private style() {
        }
    }
}
