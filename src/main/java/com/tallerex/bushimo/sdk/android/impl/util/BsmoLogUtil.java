/*
 * Thin wrappers over android.util.Log. The one-argument d logs under the fixed tag BushimoSDK; the
 * others log under the caller's tag.
 */
package com.tallerex.bushimo.sdk.android.impl.util;

import android.util.Log;

/**
 * SDKのログ出力
 */
public class BsmoLogUtil {

	private static final String TAG = "BushimoSDK";

	private BsmoLogUtil() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
