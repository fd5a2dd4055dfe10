/*
 * Callback pair that BsmoRequestDownloader invokes exactly once per request, on the main thread:
 * either onResponse with the extracted item, or onError.
 */
package com.tallerex.bushimo.sdk.android.api;

/**
 * REST APIリクエストの結果を受け取る
 *
 * @param <T> レスポンスの型
 */
public interface BsmoOnRequestResultListener<T> {

	/**
	 * @param errorCode BsmoRequestDownloader.ERROR_HTTP または ERROR_CONNECTION
	 * @param responseCode HTTPステータス (0 when no answer came)
	 */
	void onError(int errorCode, int responseCode);

	void onResponse(int responseCode, T response);
}
