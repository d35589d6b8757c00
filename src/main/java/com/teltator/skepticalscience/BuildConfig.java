package com.teltator.skepticalscience;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
