package com.selmebex.hopster;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
