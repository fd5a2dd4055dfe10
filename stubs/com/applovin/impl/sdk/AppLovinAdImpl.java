package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAd;

/**
 * Stand-in for AppLovin's ad implementation (stubs/; ad services are not rebuilt here).
 */
public class AppLovinAdImpl implements AppLovinAd {
}
