package com.applovin.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.applovin.impl.sdk.AppLovinAdImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayListenerTest {

    private static List<String> forwarded() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLovin")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void displayIsStoredAndForwardedUnlessFlaggedAndHideIsForwarded() {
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
        assertEquals(List.of("displayed " + first, "hidden " + second), forwarded());
    }
}
