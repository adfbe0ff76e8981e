package com.belbenia.julio;

public final class R {
    public static final class mipmap { public static final int ic_launcher = 0x7f010000; }
    public static final class string { public static final int app_name = 0x7f020000; }
    public static final class style { public static final int JulioTheme = 0x7f030000; }
}
