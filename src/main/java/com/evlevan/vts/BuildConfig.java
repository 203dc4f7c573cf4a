package com.evlevan.vts;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
