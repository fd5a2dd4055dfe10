/*
 * Gives each UI test a fresh SDK, a new portal server and the game's host activity, and the steps
 * the tests share. startGame clears the SDK's static state, then starts the portal, then launches
 * the game, and stopPortal shuts the server after the test. signIn and openDashboard go through
 * the plug-in calls that the game uses; navigate and nextUnity drive a screen and wait for its
 * Unity message.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.prime31.UnityPlayerNativeActivity;
import com.tallerex.bushimo.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.ui.BsmoWebActivity;

import java.io.IOException;
import jp.co.elvario.bushimoplugin.BushimoPluginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalServer;

/**
 * Each test begins as a fresh process: the SDK's singletons are cleared, the portal stand-in runs on
 * 127.0.0.1 with bsmo.rest.base pointing at it, and the game's host activity is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkCase {

    /**
     * Launches screens, runs queued work, and collects intents sent outside and the messages Unity
     * receives.
     */
    protected final Device device = new Device();
    protected PortalServer portal;
    /**
     * The context passed to every plug-in call.
     */
    protected UnityPlayerNativeActivity game;

    @Before
    public void startGame() throws IOException {
        // Cleared first, so the game launched below does not meet the previous test's SDK state.
        freshProcess();
        startPortal();
        game = device.launch(UnityPlayerNativeActivity.class);
    }

    @After
    public void stopPortal() {
        // Stops whichever server is current, including one started again during the test.
        portal.stop();
    }

    /** Starts a portal stand-in, which knows none of the tokens that an earlier one issued, and points the SDK at it. */
    protected void startPortal() throws IOException {
        portal = PortalServer.start();
        // Each server gets a new free port, so the property is set again every time.
        System.setProperty("bsmo.rest.base", portal.baseUrl());
    }

    /** What a restart clears: the SDK's process-wide state (preferences stay). */
    protected static void freshProcess() {
        // The static singleton fields are set to null by reflection. Preferences are left alone,
        // which the camera upload test relies on.
        ReflectionHelpers.setStaticField(Bushimo.class, "mBushimo", null);
        ReflectionHelpers.setStaticField(BsmoNotificationCenter.class, "mSharedInstance", null);
        BsmoHelpers.setCurrentActivity(null);
        // A new handler on the main looper of this test.
        BsmoHelpers.uiHandler = new Handler(Looper.getMainLooper());
    }

    /** Signs a new portal user in through CallBushimoSDKLogin and the login screen; returns the token. */
    protected String signIn(String nickname) {
        String token = portal.signIn(nickname);
        BushimoPluginActivity.CallBushimoSDKLogin(game, "g1&&1.0&&" + nickname);
        device.settle();
        // Waits for the login's Unity message, so the caller starts signed in.
        nextUnity(() -> navigate(device.top(), "app://logined?access_token=" + token));
        return token;
    }

    /** Opens the dashboard through CallBushimoDashboard and returns its screen. */
    protected BsmoWebActivity openDashboard() {
        // Always the same argument; the dashboard shows the login page or the top page depending
        // on whether a user is signed in.
        BushimoPluginActivity.CallBushimoDashboard(game, "g1&&1.0&&nick");
        device.settle();
        return (BsmoWebActivity) device.top();
    }

    /** Does the action, lets the screens run until Unity receives a new message, and returns it. */
    protected String nextUnity(Runnable action) {
        // The size is taken before the action, so the first message sent after it is returned even
        // if several arrive.
        int before = Device.unityMessages().size();
        action.run();
        device.runUntil(() -> Device.unityMessages().size() > before);
        return Device.unityMessages().get(before);
    }

    /** The page's navigation to url, as the web view hands it to the screen's client. */
    protected static void navigate(Activity screen, String url) {
        ((BsmoWebActivity) screen).mClient.shouldOverrideUrlLoading(Device.webView(screen), url);
    }

    protected static ShadowWebView web(Activity screen) {
        return shadowOf(Device.webView(screen));
    }

    protected static int res(Activity screen, String type, String name) {
        // getIdentifier gives 0 when no resource has that name and type.
        return screen.getResources().getIdentifier(name, type, screen.getPackageName());
    }
}
