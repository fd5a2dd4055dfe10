/*
 * Holds fixed URLs and the version string the SDK sends. The REST base is used only when the
 * bsmo.rest.base property is unset, and the class cannot be instantiated.
 */
package com.tallerex.bushimo.sdk.android.impl.common;

/**
 * SDK内部の定数
 */
public class BsmoInternalConstant {

	/** アプリ内ログイン画面 (/m/login/ itself makes the web screen log out and reopen login) */
	public static final String URL_LOGIN = "https://www.portal.example/m/login/index2.htm";

	/** REST APIのベースURL。システムプロパティ bsmo.rest.base で置き換えられる */
	public static final String URL_REST_BASE = "https://www.portal.example/";

	/** SDKバージョン (REST requests send it; the portal answers 412 to an outdated one) */
	public static final String SDK_VERSION = "3.2.3";

	private BsmoInternalConstant() {
	}
}
