package com.seltatro.rtvservice;

public class SyntrolConstant {
    public static final boolean DEBUG = true;
    /**
     * Ends in a slash so ids are appended directly, as in the splash URLs the download tasks build
     * from the same prefix.
     */
    public static final String BASE_URL = "http://games.vendor.example/v1/";
    public static final String BASE_RUULAITV_API = "http://debug-tv.vendor.example/api/";
    public static final String BASE_API = "http://debug-api.vendor.example/api/";

    /**
     * The API address in use: the system property seltatro.ruulaitv.api when set (read on each
     * call, so a test or start can point it at a local server), else BASE_RUULAITV_API.
     */
    public static String getRuulaitvApi() {
        return System.getProperty("seltatro.ruulaitv.api", BASE_RUULAITV_API);
    }
}
