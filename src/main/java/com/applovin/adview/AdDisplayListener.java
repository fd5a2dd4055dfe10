/*
 * Receives display events for an AppLovinInterstitialActivity. A displayed ad is stored on the
 * activity and passed to access$2600 unless activity.i is true; a hidden ad goes to access$2300.
 */
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

class AdDisplayListener implements AppLovinAdDisplayListener {

    final AppLovinInterstitialActivity activity;

    AdDisplayListener(final AppLovinInterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void adDisplayed(final AppLovinAd ad) {
        // The cast assumes the ad is an AppLovinAdImpl; any other implementation throws
        // ClassCastException here.
        activity.g = (AppLovinAdImpl) ad;

        if (!activity.i) {
            AppLovinInterstitialActivity.access$2600(activity, ad);
        }
    }

    @Override
    public void adHidden(final AppLovinAd ad) {
        AppLovinInterstitialActivity.access$2300(activity, ad);
    }
}
