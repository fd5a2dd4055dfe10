/*
 * Static utilities shared by the SDK. Most of them depend on the activity recorded by
 * setCurrentActivity: preferences, dialogs, toasts and the cache path all go through it, so an SDK
 * screen must have been created first. The rest are stateless helpers for URL parsing and
 * encoding, portal host checks, device facts, EXIF rotation and stream reading. logout clears the
 * stored user and posts userChanged only if someone had been signed in.
 */
package com.tallerex.bushimo.sdk.android.impl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tallerex.bushimo.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.bushimo.sdk.android.api.Bushimo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * SDK共通の処理
 */
public class BsmoHelpers {

	/** ポータルのホスト */
	private static final List<String> PORTAL_HOSTS = Arrays.asList("www.portal.example", "www.bushimo.jp");

	/** NativeActivityを使うゲームはtrueにする */
	public static boolean isUseNativeActivity = false;

	/** 通信結果を返すUIスレッドのHandler */
	public static Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Each BsmoBaseActivity sets this in onCreate and onResume, so it tracks the SDK screen that
	 * last came to the front. It is null until then.
	 */
	private static Activity mCurrentActivity;

	private BsmoHelpers() {
	}

	public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	public static SharedPreferences getSharedPreferencesPrivate() {
		// Throws a NullPointerException if no activity has been recorded yet. The named
		// preferences file is the same for every activity of the app, so the values do not depend
		// on which screen is current.
		return mCurrentActivity.getSharedPreferences("BushimoSDK", Context.MODE_PRIVATE);
	}

	/**
	 * ログアウト。ログインしていたユーザーがいればuserChangedを通知する
	 */
	public static void logout() {
		// Read before removeUserInfo, because afterwards the user would always appear signed out.
		boolean signedIn = Bushimo.getSharedInstance().isAuthorized();
		Bushimo.getSharedInstance().removeUserInfo();
		if (signedIn) {
			BsmoNotificationCenter.getSharedInstance().postNotification("userChanged");
		}
	}

	public static void alert(String title, String message) {
		alert(title, message, null);
	}

	public static void alert(String title, String message, DialogInterface.OnClickListener listener) {
		// Needs a current activity that is still showing. With a null listener, OK only closes the
		// dialog.
		new AlertDialog.Builder(mCurrentActivity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	public static void toast(int resId) {
		Toast.makeText(mCurrentActivity, resId, Toast.LENGTH_LONG).show();
	}

	public static String urlEncode(String text) {
		try {
			// UTF-8 is always available in Java, so the catch only satisfies the checked
			// exception. Form encoding turns a space into '+'.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String changeArrayToText(List<String> list, String separator) {
		return TextUtils.join(separator, list);
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * ポータルのページか (http or https on a portal host)
	 */
	public static boolean isBushimoSite(String url) {
		Uri uri = Uri.parse(url);
		// Both the scheme and the host must match exactly. An ftp URL, or any host not in the
		// list, gives false.
		return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && PORTAL_HOSTS.contains(uri.getHost());
	}

	/**
	 * Facebookのページか (Facebook refuses the dashboard user agent)
	 */
	public static boolean isFacebookUrl(String url) {
		// A plain substring test on the lowercased URL, so any URL containing that word anywhere,
		// even in its query, matches.
		return url.toLowerCase().contains("facebook");
	}

	/**
	 * URLのクエリをパラメータに分ける ("a=1&b" gives a=1 and b="")
	 */
	public static HashMap<String, String> parseUrlParams(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Everything after the first '?' is the query, and a URL without one gives an empty map.
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		for (String pair : url.substring(start + 1).split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				// Empty pieces from "&&" are skipped, and a later duplicate key overwrites an
				// earlier one. For example, "x?a=1&&b&a=%202" gives a=" 2" and b="".
				params.put(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	public static boolean isMountedSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 画像のEXIFの向きから回転角度を返す
	 */
	public static int getRotateDegree(String path) {
		try {
			// Flipped and transposed orientations fall to the default and give 0, as does a file
			// that cannot be read.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * リサイズ画像の保存先フォルダ ("/"で終わる)
	 */
	public static String getResizeImgCacheFilePath() {
		return mCurrentActivity.getCacheDir().getPath() + "/bsmo_resize/";
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until the end of the stream and then closes it, so callers cannot reuse the
		// stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
