package com.applovin.adview;

import android.app.Activity;
import android.util.Log;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;

/**
 * Stand-in for AppLovin's interstitial activity (stubs/; ad services are not rebuilt here): the
 * shown ad in g, the flag i, and the two forwarders that AdDisplayListener calls, which write the
 * event to the log under the tag "AppLovin".
 */
public class AppLovinInterstitialActivity extends Activity {

    AppLovinAdImpl g;

    boolean i;

    static void access$2600(AppLovinInterstitialActivity activity, AppLovinAd ad) {
        Log.i("AppLovin", "displayed " + ad);
    }

    static void access$2300(AppLovinInterstitialActivity activity, AppLovinAd ad) {
        Log.i("AppLovin", "hidden " + ad);
    }
}
