package com.elvonia.we;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
