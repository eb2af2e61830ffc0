package com.jallevio.kos.uc;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
