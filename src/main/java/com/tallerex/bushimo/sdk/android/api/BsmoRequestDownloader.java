/*
 * Sends one form-encoded POST per call on a new thread and hands the outcome to the listener
 * through a runnable posted to BsmoHelpers.uiHandler. The worker only records the HTTP status and,
 * below 400, the itemKey object of the JSON body flattened to strings. deliver then chooses, on
 * the main thread, between success, HTTP error and connection error. For 401 and 412 it also posts
 * the authError or PFversionError notification.
 */
package com.tallerex.bushimo.sdk.android.api;

import com.tallerex.bushimo.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoLogUtil;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * REST APIへのリクエスト。通信は別スレッドで行い、結果はBsmoHelpers.uiHandlerで返す
 */
public class BsmoRequestDownloader {

	/** HTTPエラーステータスが返った */
	public static final int ERROR_HTTP = 1;
	/** 通信できなかった、またはレスポンスを読めなかった */
	public static final int ERROR_CONNECTION = 2;

	/**
	 * パラメータをPOSTし、レスポンスJSONのitemKeyのオブジェクトを返す。
	 * 401はauthError、412はPFversionErrorも通知する
	 *
	 * @param path REST APIのパス (the base is the system property bsmo.rest.base, else the portal)
	 * @param params 送信パラメータ
	 * @param itemKey 結果として取り出すキー
	 * @param listener 結果を受け取るリスナー
	 */
	public void startRequestResponseItem(final String path, final HashMap<String, String> params, final String itemKey,
			final BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		new Thread(new Runnable() {
			public void run() {
				// Stays 0 when the connection fails before a status is read, which deliver reports
				// as ERROR_CONNECTION with response code 0.
				int status = 0;
				HashMap<String, String> item = null;
				try {
					// The property is read on every request, so setting it at run time redirects
					// every later call.
					String base = System.getProperty("bsmo.rest.base", BsmoInternalConstant.URL_REST_BASE);
					HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					conn.setRequestProperty("sdkversion", BsmoInternalConstant.SDK_VERSION);
					OutputStream out = conn.getOutputStream();
					out.write(formBody(params).getBytes("UTF-8"));
					out.close();
					status = conn.getResponseCode();
					// A body is parsed only below 400. A 200 answer whose JSON lacks itemKey
					// throws here and leaves item null, so it is reported as ERROR_CONNECTION with
					// status 200.
					if (status < 400) {
						item = toMap(new JSONObject(new String(BsmoHelpers.readBytes(conn.getInputStream()), "UTF-8")).getJSONObject(itemKey));
					}
					conn.disconnect();
				} catch (Exception e) {
					// Every failure, from connecting to parsing, is only logged here; the listener
					// still hears about it through deliver.
					BsmoLogUtil.e("BushimoSDK", "request " + path + " failed: " + e);
				}
				deliver(status, item, listener);
			}
		}).start();
	}

	private void deliver(final int status, final HashMap<String, String> item,
			final BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		BsmoHelpers.uiHandler.post(new Runnable() {
			public void run() {
				// A parsed item always means success, and the status is passed along as it is.
				if (item != null) {
					listener.onResponse(status, item);
				} else if (status >= 400) {
					// Both notifications run before the listener's onError, so observers see them
					// first.
					if (status == 401) {
						BsmoNotificationCenter.getSharedInstance().postNotification("authError");
					} else if (status == 412) {
						BsmoNotificationCenter.getSharedInstance().postNotification("PFversionError");
					}
					listener.onError(ERROR_HTTP, status);
				} else {
					listener.onError(ERROR_CONNECTION, status);
				}
			}
		});
	}

	private static String formBody(HashMap<String, String> params) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Null values are skipped entirely, and the pairs follow HashMap iteration order. For
			// example, {a=1, b=null, c=x y} gives a=1 and c=x+y joined by '&', in either order.
			if (param.getValue() == null) {
				continue;
			}
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(BsmoHelpers.urlEncode(param.getKey())).append('=').append(BsmoHelpers.urlEncode(param.getValue()));
		}
		return body.toString();
	}

	private static HashMap<String, String> toMap(JSONObject json) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// optString turns every value into text: the number 42 becomes "42", and a nested
			// object becomes its JSON text.
			map.put(key, json.optString(key));
		}
		return map;
	}
}
