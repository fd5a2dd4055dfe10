/*
 * Checks that AdDisplayListener updates the activity's g field to each displayed ad, as assertSame
 * shows, even after i is set to true. The log under the AppLovin tag then holds only the first
 * display and the hide, so the display made while i is true is stored but not logged.
 */
package com.applovin.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.applovin.impl.sdk.AppLovinAdImpl;

import host.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayListenerTest {

    @Test
    public void displayIsStoredAndForwardedUnlessFlaggedAndHideIsForwarded() {
        // The activity is only built, never created, so the listener runs against an activity
        // whose lifecycle has not started.
        AppLovinInterstitialActivity activity = Robolectric.buildActivity(AppLovinInterstitialActivity.class).get();
        AdDisplayListener listener = new AdDisplayListener(activity);
        AppLovinAdImpl first = new AppLovinAdImpl();
        AppLovinAdImpl second = new AppLovinAdImpl();

        listener.adDisplayed(first);
        assertSame(first, activity.g);
        activity.i = true;
        listener.adDisplayed(second);
        assertSame(second, activity.g);
        listener.adHidden(second);
        assertEquals(List.of("displayed " + first, "hidden " + second), Device.logged("AppLovin"));
    }
}
