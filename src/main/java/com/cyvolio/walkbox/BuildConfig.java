package com.cyvolio.walkbox;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
