/*
 * Receives the redirect back into the app after a web login and passes its URI to Bushimo.
 * onCreate installs a new UI Handler in BsmoHelpers, hides the title bar, sets the callback
 * layout, then checks the incoming data URI against the scheme read from the bsmo_callback_scheme
 * string resource.
 */
package com.tallerex.bushimo.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoLogUtil;

/**
 * OAuth2.0の認可コードを取得するActivity
 */
public class BsmoOAuthCallbackActivity extends BsmoBaseActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		BsmoHelpers.uiHandler = new Handler();
		// Android requires window features to be requested before content is set, so this runs
		// ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(Bushimo.getSharedInstance().getResourceId(0, "layout", "bsmo_callback"));

		BsmoLogUtil.d("BushimoSDK", "BsmoOAuthCallbackActivity");

		Intent intent = getIntent();

		if (intent!=null) {
			Uri uri = intent.getData();
			String schema = getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_callback_scheme"));
			String baseUri = schema+"://";
			if (uri!=null) {

                String u = uri.toString();
                // A URI that starts with that scheme, "://" and "?done=" goes to twitterCallback;
                // every other URI, including one with another scheme, goes to oauthCallback.
                if(u.startsWith(baseUri+"?done=")){
                    BsmoLogUtil.d("BushimoSDK", "callback to "+uri);
                    Bushimo.getSharedInstance().twitterCallback(uri, BsmoOAuthCallbackActivity.this);
                }else{
                    Bushimo.getSharedInstance().oauthCallback(uri, BsmoOAuthCallbackActivity.this);
                }

			}
		}
	}

}
