package com.telbevex.tarlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
