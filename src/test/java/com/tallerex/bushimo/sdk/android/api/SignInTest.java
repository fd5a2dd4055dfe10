package com.tallerex.bushimo.sdk.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.prime31.UnityPlayerNativeActivity;
import com.tallerex.bushimo.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.ui.BsmoDashboard;
import com.tallerex.bushimo.sdk.android.ui.BsmoLoginActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoOAuthCallbackActivity;

import host.SdkCase;

import java.util.Map;

import jp.co.elvario.bushimoplugin.BushimoActivity;
import jp.co.elvario.bushimoplugin.BushimoPluginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends SdkCase {

    @Test
    public void requestIdAnswersEmptyWhenSignedOutAndTheStoredIdAfterARestart() {
        // When nobody is signed in, the ID request answers Unity with an empty string.
        assertEquals("BushimoData.SetBushimoID(\"\")", nextUnity(() -> BushimoPluginActivity.CallRequestBushimoId(game)));

        String token = signIn("nick");
        // After freshProcess, the signed-in id is still answered and isAuthorized holds.
        freshProcess();
        assertEquals("BushimoData.SetBushimoID(\"" + portal.userId(token) + "\")",
                nextUnity(() -> BushimoPluginActivity.CallRequestBushimoId(game)));
        assertTrue(Bushimo.getSharedInstance().isAuthorized());
    }

    @Test
    public void sdkLoginSignsInOnTheLoginScreenAndRegistersAppUse() {
        // The token is issued up front, and the login screen only needs the callback URL that
        // carries it.
        String token = portal.signIn("nick");
        BushimoPluginActivity.CallBushimoSDKLogin(game, "g1&&1.0&&nick");
        device.settle();
        Activity login = device.top();
        assertTrue(login instanceof BsmoLoginActivity);
        assertEquals(BsmoInternalConstant.URL_LOGIN, web(login).getLastLoadedUrl());
        // Opened from the plug-in, the login screen shows no close button.
        assertEquals(View.GONE, login.findViewById(res(login, "id", "bsmo_btn_close")).getVisibility());

        String id = portal.userId(token);
        // Signing in answers Unity with UpdateBushimoID, whereas the ID request answers with
        // SetBushimoID.
        assertEquals("BushimoData.UpdateBushimoID(\"" + id + "\")", nextUnity(() -> navigate(login, "app://logined?access_token=" + token)));
        SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
        assertEquals(token, prefs.getString("access_token", null));
        assertEquals(id, prefs.getString("userId", null));
        assertEquals("nick", prefs.getString("nickname", null));
        // The first app_use request carries the option from the plug-in argument: "g1&&1.0&&nick"
        // yields "g1". The install key it sends is the one the SDK now reports.
        Map<String, String> appUse = portal.requests("rest/wapi/app_use/").get(0);
        assertEquals("g1", appUse.get("option"));
        assertNotNull(appUse.get("installKey"));
        assertEquals(Bushimo.getSharedInstance().getInstallKey(), appUse.get("installKey"));
        // The last intent started must point back at the game screen, and the stack ends with the
        // game on top again.
        Intent back = device.started.get(device.started.size() - 1);
        assertEquals(UnityPlayerNativeActivity.class.getName(), back.getComponent().getClassName());
        assertSame(game, device.top());
    }

    @Test
    public void anEmptyNicknameSignsInAndAnOptionWithoutSeparatorsOpensTheDashboard() {
        // An empty nickname still signs in, and the dashboard call accepts an option with no "&&"
        // separators.
        String token = signIn("");
        assertEquals(portal.userId(token), Bushimo.getSharedInstance().getCurrentUser().getUserId());
        BushimoPluginActivity.CallBushimoDashboard(game, "g1");
        device.settle();
        // Here the dashboard loads the bundled no-chat page from the assets.
        assertEquals("file:///android_asset/bsmo_html/index_nochat.html", web(device.top()).getLastLoadedUrl());
    }

    @Test
    public void signedInLoginAnswersAtOnceAndAnotherUserPostsUserChanged() {
        String first = signIn("nick");
        String installKey = Bushimo.getSharedInstance().getInstallKey();
        // When a user is already signed in, the plug-in login answers without opening a screen, so
        // the game stays on top.
        assertEquals("BushimoData.UpdateBushimoID(\"" + portal.userId(first) + "\")",
                nextUnity(() -> BushimoPluginActivity.CallBushimoSDKLogin(game, "g1&&1.0&&nick")));
        assertSame(game, device.top());

        int[] userChanges = {0};
        BsmoNotificationCenter.getSharedInstance().addObserver(this, "userChanged", () -> userChanges[0]++);
        String second = portal.signIn("kid");
        // Signing in as a second user through the dashboard login posts userChanged once. The
        // second registration reuses the install key from the first.
        BsmoDashboard.go(game, BsmoDashboard.ACTION_LOGIN);
        device.settle();
        navigate(device.top(), "app://logined?access_token=" + second);
        device.runUntil(() -> device.top() == game);
        assertEquals(1, userChanges[0]);
        assertEquals(portal.userId(second), Bushimo.getSharedInstance().getCurrentUser().getUserId());
        assertEquals(installKey, portal.requests("rest/wapi/app_use/").get(1).get("installKey"));
    }

    @Test
    public void refusedTokenAlertsTheCallerHearsCancelAndTheAlertOpensLoginAgain() {
        BushimoPluginActivity.CallBushimoSDKLogin(game, "g1&&1.0&&nick");
        device.settle();
        // The portal refuses this token, so Unity hears CancelConnect, nobody stays signed in, and
        // an alert shows the invalid-token message.
        assertEquals("BushimoData.CancelConnect(\"\")", nextUnity(() -> navigate(device.top(), "app://logined?access_token=refused")));
        assertFalse(Bushimo.getSharedInstance().isAuthorized());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(res(game, "string", "bsmo_error_invalid_accesstoken")), shadowOf(alert).getMessage());

        // Confirming the alert loads the login page again on the top screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(BsmoInternalConstant.URL_LOGIN, web(device.top()).getLastLoadedUrl());
    }

    @Test
    public void versionUpAnswerKeepsTheCallbackScreenAndBushimoActivityResetsLogin() {
        // Raising the portal's minimum SDK version makes it answer 412, which
        // BsmoRequestDownloader turns into a PFversionError notification.
        portal.setMinimumSdkVersion("9.0");
        int[] versionUps = {0};
        BushimoPluginActivity.CallBushimoSDKLogin(game, "g1&&1.0&&nick");
        device.settle();
        // The observer is added after the login screen opens and before the token is sent, so it
        // counts only the version error from this sign-in.
        BsmoNotificationCenter.getSharedInstance().addObserver(this, "PFversionError", () -> versionUps[0]++);
        navigate(device.top(), "app://logined?access_token=" + portal.signIn("nick"));
        device.runUntil(() -> versionUps[0] == 1);
        // After the version error, the callback screen stays open and nobody is signed in.
        assertFalse(device.screen(BsmoOAuthCallbackActivity.class).isFinishing());
        assertFalse(Bushimo.getSharedInstance().isAuthorized());

        // With BushimoActivity made current, posting PFversionError again sends ResetLogin to
        // Unity.
        BsmoHelpers.setCurrentActivity(device.screen(BushimoActivity.class));
        assertEquals("BushimoData.ResetLogin(\"\")",
                nextUnity(() -> BsmoNotificationCenter.getSharedInstance().postNotification("PFversionError")));
    }

    @Test
    public void browserSignInOpensThePortalAndReturnsThroughTheCallbackScheme() {
        BushimoPluginActivity.CallBushimoSDKLogin(game, "g1&&1.0&&nick");
        device.settle();
        navigate(device.top(), "app://yes");
        device.settle();
        Intent browser = device.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.portal.example/m/login/", browser.getData().buildUpon().clearQuery().build().toString());
        assertEquals("nintama-android", browser.getData().getQueryParameter("consumer_key"));
        assertEquals("bsmonintama://callback", browser.getData().getQueryParameter("callback_url"));

        String token = portal.signIn("nick");
        // The browser's return is played by starting a view intent for the callback scheme that
        // carries sns=1 and the token.
        game.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("bsmonintama://callback?sns=1&access_token=" + token)));
        device.runUntil(() -> Bushimo.getSharedInstance().isAuthorized() && device.top() == game);
        Intent back = device.started.get(device.started.size() - 1);
        assertEquals(UnityPlayerNativeActivity.class.getName(), back.getComponent().getClassName());
        // The intent back to the game carries BSMO_CALLBACK_SNS_LOGIN_KEY set to 3 for this
        // browser return.
        assertEquals(3, back.getIntExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", 0));
    }

    @Test
    public void doneCallbackOpensTheDashboardScreenOnThePortal() {
        // A done parameter on the callback scheme opens the given portal path in a web screen,
        // loaded with the bsmodashboard header set to 1.
        game.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("bsmonintama://?done=/m/dashboard/?to=mypage")));
        device.settle();
        assertEquals("https://www.bushimo.jp/m/dashboard/?to=mypage", web(device.top()).getLastLoadedUrl());
        assertEquals("1", web(device.top()).getLastAdditionalHttpHeaders().get("bsmodashboard"));
    }
}
