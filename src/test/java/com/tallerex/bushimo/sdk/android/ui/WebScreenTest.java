/*
 * Checks how the SDK's web screen loads pages, chooses headers and user agent, sends links
 * outside, signs the user out from certain portal pages, and drives its toolbar and back key. Each
 * test goes through SdkCase's signIn and openDashboard and then feeds URLs to the screen's client
 * through navigate. Outcomes are read from Robolectric's web view shadow (last URL, extra headers,
 * goBack and reload counts), from intents collected in device.outside, from Unity messages and
 * from shown alerts.
 */
package com.tallerex.bushimo.sdk.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tallerex.bushimo.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.bushimo.sdk.android.api.BsmoUser;
import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.common.BsmoInternalConstant;

import host.Device;
import host.SdkCase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.elvario.bushimoplugin.BushimoPluginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebScreenTest extends SdkCase {

    /**
     * The URL that the screen last loaded into its web view, as the shadow records it.
     */
    private static String loaded(Activity screen) {
        return web(screen).getLastLoadedUrl();
    }

    @Test
    public void dashboardShowsLoginSignedOutAndTheTopPageSignedInAndClosingCancels() throws IOException {
        BsmoWebActivity login = openDashboard();
        assertEquals(BsmoInternalConstant.URL_LOGIN, loaded(login));
        assertEquals("BushimoData.CancelConnect(\"\")",
                nextUnity(() -> login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));

        signIn("nick");
        BsmoWebActivity dashboard = openDashboard();
        assertEquals("file:///android_asset/bsmo_html/index_nochat.html", loaded(dashboard));
        String page = new String(dashboard.getAssets().open("bsmo_html/index_nochat.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("href=\"file:///m/dashboard/?to=mypage\""));
        assertEquals("BushimoData.CancelConnect(\"\")", nextUnity(() -> dashboard.findViewById(res(dashboard, "id", "bsmo_btn_close")).performClick()));
        // After closing, the game's activity is on top again.
        assertEquals(game, device.top());
    }

    @Test
    public void contactFormLoadsWithTheGameHeadersUrlEncoded() {
        BushimoPluginActivity.CallBushimoContactApp(game, "g 1&&1.0&&忍");
        device.settle();
        assertEquals("https://www.portal.example/m/contact_app/input.htm", loaded(device.top()));
        Map<String, String> headers = web(device.top()).getLastAdditionalHttpHeaders();
        // The game id is not in the argument string, so it comes from the app's own settings.
        assertEquals("nintama", headers.get("bsmogameid"));
        assertEquals("g+1", headers.get("bsmogameuid"));
        assertEquals("%E5%BF%8D", headers.get("bsmonickname"));
        assertEquals("1.0", headers.get("bsmogameversion"));
        assertEquals(Build.VERSION.RELEASE, headers.get("osversion"));
        assertEquals(Build.MODEL, headers.get("devicename"));
        assertEquals("1", headers.get("bsmodashboard"));
    }

    @Test
    public void portalPagesLoadInTheScreenWithTheirHeadersAndUserAgent() {
        String token = signIn("nick");
        Bushimo.getSharedInstance().setSupportedBilling(true);
        BsmoWebActivity dashboard = openDashboard();

        navigate(dashboard, "file:///m/dashboard/?to=mypage");
        // The dashboard path is loaded over https, while the apps path below is loaded over http.
        assertEquals("https://www.bushimo.jp/m/dashboard/?to=mypage", loaded(dashboard));
        Map<String, String> headers = web(dashboard).getLastAdditionalHttpHeaders();
        assertEquals(token, headers.get("accesstoken"));
        // "1" because billing support was turned on before the screen opened.
        assertEquals("1", headers.get("bsmobilling"));
        assertEquals("nintama-android", headers.get("consumerkey"));
        navigate(dashboard, "file:///m/apps/");
        assertEquals("http://www.bushimo.jp/m/apps/", loaded(dashboard));
        navigate(dashboard, "https://www.portal.example/m/login/facebook/");
        assertNotEquals("Bushimo Dashboard Android", Device.webView(dashboard).getSettings().getUserAgentString());
        navigate(dashboard, "https://www.portal.example/m/apps/");
        assertEquals("https://www.portal.example/m/apps/", loaded(dashboard));
        assertEquals("Bushimo Dashboard Android", Device.webView(dashboard).getSettings().getUserAgentString());
        // None of these pages left the screen.
        assertTrue(device.outside.isEmpty());
    }

    @Test
    public void otherSitesMailPhoneStoreAndNewWindowsOpenOutside() {
        BsmoWebActivity screen = openDashboard();
        String[] urls = {"mailto:help@portal.example", "tel:0123", "market://details?id=x",
                "https://example.com/", "https://www.portal.example/m/news/?newwindow=1", "https://example.com/m/dashboard/"};
        List<String> opened = new ArrayList<>();
        for (String url : urls) {
            navigate(screen, url);
        }
        // One settle after all the links; the intents stay in device.outside in the order they
        // were sent.
        device.settle();
        for (Intent intent : device.outside) {
            opened.add(intent.getAction() + " " + intent.getData());
        }
        assertEquals(List.of("android.intent.action.SENDTO " + urls[0], "android.intent.action.DIAL " + urls[1],
                "android.intent.action.VIEW " + urls[2], "android.intent.action.VIEW " + urls[3],
                "android.intent.action.VIEW " + urls[4], "android.intent.action.VIEW " + urls[5]), opened);
        // The screen never moved from the login page it opened on.
        assertEquals(BsmoInternalConstant.URL_LOGIN, loaded(screen));
    }

    @Test
    public void invalidLogoutWithdrawalAndLoginPagesSignOut() {
        // A one-element array so the lambda can change the count.
        int[] userChanges = {0};
        String[] pages = {"/m/dashboard/invalid.htm", "/m/login/logout.htm", "/m/withdrawal/complete.htm", "/m/login/"};
        String[] thenLoaded = {BsmoInternalConstant.URL_LOGIN, "/m/login/logout.htm", "/m/withdrawal/complete.htm", BsmoInternalConstant.URL_LOGIN};
        // Registered once; freshProcess cleared the notification center before this test, so no
        // earlier observer is counted.
        BsmoNotificationCenter.getSharedInstance().addObserver(this, "userChanged", () -> userChanges[0]++);
        for (int i = 0; i < pages.length; i++) {
            // Signs in again each time, because the previous page signed the user out.
            signIn("nick");
            BsmoWebActivity dashboard = openDashboard();
            navigate(dashboard, "https://www.portal.example" + pages[i]);
            assertFalse(pages[i], Bushimo.getSharedInstance().isAuthorized());
            assertEquals(i + 1, userChanges[0]);
            assertTrue(loaded(dashboard).endsWith(thenLoaded[i]));
            ImageButton myPage = dashboard.findViewById(res(dashboard, "id", "btnTbMypage"));
            assertEquals(res(dashboard, "drawable", "bsmo_tb_btn_mypage_disable"), shadowOf(myPage.getDrawable()).getCreatedFromResId());
            // The screen is finished and settled so the next openDashboard puts a new screen on
            // top.
            dashboard.finish();
            device.settle();
        }
        assertEquals(game.getString(res(game, "string", "bsmo_error_invalid_accesstoken")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void profileCompleteRefreshesTheUserAndARefusedTokenSignsOut() throws IOException {
        String token = signIn("nick");
        BsmoWebActivity dashboard = openDashboard();
        BsmoUser before = Bushimo.getSharedInstance().getCurrentUser();
        navigate(dashboard, "https://www.portal.example/m/myprofile/complete.htm");
        // Compared by reference, since the fetched user is a new object even when its values are
        // unchanged.
        device.runUntil(() -> Bushimo.getSharedInstance().getCurrentUser() != before);
        assertEquals(portal.userId(token), Bushimo.getSharedInstance().getCurrentUser().getUserId());

        portal.stop();
        startPortal();
        navigate(dashboard, "https://www.portal.example/m/myprofile/complete.htm");
        device.runUntil(() -> !Bushimo.getSharedInstance().isAuthorized());
        assertEquals(game.getString(res(game, "string", "bsmo_error_invalid_accesstoken")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void toolbarButtonsAndBackKey() {
        BsmoWebActivity login = openDashboard();
        ViewGroup toolBar = login.findViewById(res(login, "id", "toolBar"));
        toolBar.getChildAt(2).performClick();
        toolBar.getChildAt(3).performClick();
        assertEquals("signed out, my page and game do nothing", BsmoInternalConstant.URL_LOGIN, loaded(login));
        login.finish();
        device.settle();

        signIn("nick");
        BsmoWebActivity dashboard = openDashboard();
        toolBar = dashboard.findViewById(res(dashboard, "id", "toolBar"));
        // canGoBack is set first so that back goes back in the page instead of closing the screen.
        web(dashboard).setCanGoBack(true);
        toolBar.getChildAt(0).performClick();
        assertEquals(1, web(dashboard).getGoBackInvocations());
        toolBar.getChildAt(1).performClick();
        assertEquals(1, web(dashboard).getReloadInvocations());
        toolBar.getChildAt(2).performClick();
        assertEquals("https://www.portal.example/m/dashboard/?to=mypage", loaded(dashboard));
        toolBar.getChildAt(3).performClick();
        assertEquals("https://www.portal.example/m/dashboard/?to=apps", loaded(dashboard));
        toolBar.getChildAt(4).performClick();
        assertEquals("https://www.bushimo.jp/m/contact_app/input.htm", loaded(dashboard));
        // The contact page from the toolbar sends the uid "g1" that the dashboard was opened with.
        assertEquals("g1", web(dashboard).getLastAdditionalHttpHeaders().get("bsmogameuid"));
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, web(dashboard).getGoBackInvocations());
        // The back key went back in the page and did not close the screen.
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void statusbarFromCodeAndFromXmlShowsItsLayout() {
        Activity screen = openDashboard();
        assertEquals(1, new BsmoStatusbar(screen).getChildCount());
        BsmoStatusbar fromXml = new BsmoStatusbar(screen, Robolectric.buildAttributeSet().build());
        assertEquals(View.VISIBLE, fromXml.getChildAt(0).getVisibility());
    }
}
