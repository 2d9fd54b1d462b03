package com.seltatro.rtvservice;

public class SyntrolConstant {
    public static final boolean DEBUG = true;
    public static final String BASE_URL = "http://games.vendor.example/v1/";
    public static final String BASE_RUULAITV_API = "http://debug-tv.vendor.example/api/";
    public static final String BASE_API = "http://debug-api.vendor.example/api/";
}
