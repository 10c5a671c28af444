package com.telvevel.accountbook;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
