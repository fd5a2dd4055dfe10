/*
 * Registers the signed-in user's use of this app with the portal. It makes sure a persistent
 * install key exists, then posts the access token, consumer key, stored option and install key to
 * the app_use REST path. The listener receives the entry object of the answer.
 */
package com.tallerex.bushimo.sdk.android.api;

import android.content.SharedPreferences;

import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;

import java.util.HashMap;
import java.util.UUID;

/**
 * アプリ利用登録
 */
public class BsmoAppUse {

	/**
	 * 認証ユーザーのこのアプリの利用を登録する。
	 * インストールキーが未作成なら作成して保存する (getInstallKeyで返る)
	 *
	 * @param listener 結果を受け取るリスナー
	 */
	public void registAppUse(BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		SharedPreferences sp = BsmoHelpers.getSharedPreferencesPrivate();
		String installKey = sp.getString("PREF_INSTALL_KEY", null);
		// The key is created once per preferences store and reused on every later registration,
		// including after a different user signs in.
		if (installKey == null) {
			installKey = UUID.randomUUID().toString();
			sp.edit().putString("PREF_INSTALL_KEY", installKey).commit();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accessToken", Bushimo.getSharedInstance().getAccessToken());
		params.put("consumerKey", Bushimo.getSharedInstance().getConsumerKey());
		// A missing option is put as null, and formBody then leaves that parameter out of the
		// body.
		params.put("option", sp.getString("PREF_APPLI_OPTION_KEY", null));
		params.put("installKey", installKey);

		new BsmoRequestDownloader().startRequestResponseItem("rest/wapi/app_use/", params, "entry", listener);
	}
}
