package com.tallerex.bushimo.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tallerex.bushimo.sdk.android.api.Bushimo;

/**
 * ログイン画面機能の実装
 */
public class BsmoLoginActivity extends BsmoWebActivity{
	public static BsmoLoginActivity sharedInstance;




	@Override
	protected void shouldOverrideUrlLoadingApp(WebView view,String urlString){

		if (urlString.startsWith("app://yes")) {  // OAuth2.0用の認証画面
			Bushimo bushimo = Bushimo.getSharedInstance();

			bushimo.oauthAuthorization(this);

			finish();
		}

		// ログイン完了
		if (urlString.startsWith("app://logined")) {
			Intent intent = new Intent(getApplicationContext(), BsmoOAuthCallbackActivity.class);

			intent.setData(Uri.parse(urlString));

			startActivity(intent);
			finish();

		} else if (urlString.startsWith("app://no")) {
// With isSDK the dashboard is marked closed before finishing; otherwise this screen stays open
// while a browser view is started.
if (Bushimo.getSharedInstance().isSDK()) {
    mDashboardClosed=true;
			finish();
} else {
    Uri helpUri =
        Uri.parse("https://www.portal.example/m/");

    // players op. to load a web page for bushimo account
    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
    startActivity(intent);
}
		}
	}
}
