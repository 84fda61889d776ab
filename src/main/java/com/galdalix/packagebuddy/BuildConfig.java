package com.galdalix.packagebuddy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
