package com.renroza.loyalklip;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
