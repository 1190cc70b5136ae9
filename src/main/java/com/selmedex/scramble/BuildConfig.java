package com.selmedex.scramble;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
