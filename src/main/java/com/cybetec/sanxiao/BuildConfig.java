package com.cybetec.sanxiao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
