package com.zalvanor.android.app.ebookreader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
