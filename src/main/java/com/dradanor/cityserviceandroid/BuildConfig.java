package com.dradanor.cityserviceandroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
