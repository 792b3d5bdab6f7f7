package app.prinobex.mosque;

// Minimal R class.
public final class R {
    public static final class drawable { public static int banner = 0x7f040000; public static int ic_launcher = 0x7f040001; private drawable() {} }
    public static final class string   { public static int app_name = 0x7f080000; private string() {} }
    private R() {}
}
