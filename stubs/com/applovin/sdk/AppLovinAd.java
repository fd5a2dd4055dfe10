package com.applovin.sdk;

/**
 * Stand-in for AppLovin's ad (stubs/; ad services are not rebuilt here).
 */
public interface AppLovinAd {
}
