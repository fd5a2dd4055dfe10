package com.applovin.sdk;

/**
 * Stand-in for AppLovin's display listener type (stubs/; ad services are not rebuilt here).
 */
public interface AppLovinAdDisplayListener {

    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
