/*
 * Runs one scripted session end to end as a Robolectric test. A PortalServer on this machine
 * answers the SDK's REST calls, and a Device launches the game screen. Each step calls a plug-in
 * entry point, then settles or waits, and prints what changed. The steps share the game screen,
 * the portal and unitySeen, and their order matters: the dashboard and contact steps rely on the
 * sign-in before them. The notification step fires the scheduled alarm by hand, and the storage
 * step feeds this machine's disk figures to ShadowStatFs.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.prime31.UnityPlayerNativeActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoLoginActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoWebActivity;

import java.io.File;
import java.util.List;

import jp.co.elvario.bushimoplugin.BushimoPluginActivity;
import jp.elvario.storage.StoragePlugin;
import jp.gd.Notification.NotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import portal.PortalServer;

/**
 * The start: does the game's part, calling the plug-ins as the Unity player does, while Device
 * plays Android's part and the portal stand-in answers on 127.0.0.1. Prints what Unity receives,
 * the screens started, the URL each web screen loads, the notification posted and the MB free.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private final Device device = new Device();
    /**
     * Counts the Unity log messages that printUnity has already printed, so each step prints only
     * the new ones.
     */
    private int unitySeen;

    @Test
    public void run() throws Exception {
        PortalServer portal = PortalServer.start();
        // Must be set before any request, because BsmoRequestDownloader reads this property on
        // every call to choose its base URL.
        System.setProperty("bsmo.rest.base", portal.baseUrl());
        device.out = System.out;
        UnityPlayerNativeActivity game = device.launch(UnityPlayerNativeActivity.class);

        step("BushimoPluginActivity.CallRequestBushimoId(game)");
        BushimoPluginActivity.CallRequestBushimoId(game);
        device.settle();
        printUnity();

        step("BushimoPluginActivity.CallBushimoSDKLogin(game, \"g1&&1.0&&nick\")");
        BushimoPluginActivity.CallBushimoSDKLogin(game, "g1&&1.0&&nick");
        device.settle();
        BsmoLoginActivity login = (BsmoLoginActivity) device.top();
        printUrl(login);
        // The portal issues a token for "nick" directly. The call two lines below hands it to the
        // login screen's web client, as if the page had navigated to the callback URL.
        String token = portal.signIn("nick");
        System.out.println("the portal's login page signs \"nick\" in and navigates to app://logined?access_token=...");
        login.mClient.shouldOverrideUrlLoading(Device.webView(login), "app://logined?access_token=" + token);
        // The sign-in answer comes back from a request thread, so the wait runs until at least one
        // new Unity message has been logged.
        device.runUntil(() -> Device.unityMessages().size() > unitySeen);
        printUnity();

        step("BushimoPluginActivity.CallBushimoDashboard(game, \"g1&&1.0&&nick\")");
        BushimoPluginActivity.CallBushimoDashboard(game, "g1&&1.0&&nick");
        device.settle();
        printUrl(device.top());
        System.out.println("the player closes the dashboard");
        ((BsmoWebActivity) device.top()).onClickResume(null);
        device.settle();
        printUnity();

        step("BushimoPluginActivity.CallBushimoContactApp(game, \"g1&&1.0&&nick\")");
        BushimoPluginActivity.CallBushimoContactApp(game, "g1&&1.0&&nick");
        device.settle();
        printUrl(device.top());
        // Prints the extra HTTP headers that were passed with the last load, as the web view
        // shadow recorded them.
        System.out.println("  headers: " + shadowOf(Device.webView(device.top())).getLastAdditionalHttpHeaders());

        step("NotificationPlugin.Initialize(game); NotificationPlugin.Play(\"Stamina is full\", \"Ready\")");
        NotificationPlugin.Initialize(game);
        NotificationPlugin.Play("Stamina is full", "Ready");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // The plug-in schedules its notification through AlarmManager. Firing the next scheduled
        // alarm and then idling the main looper makes it post with no real wait.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : posted) {
            System.out.println("notification posted: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " ticker=" + notification.tickerText);
        }

        File disk = new File("/");
        step("StoragePlugin.GetUseableMemory(\"" + disk + "\") (this machine's disk figures)");
        // Sizes are registered in 4096-byte blocks. For example, 500,000,000,000 free bytes become
        // 122,070,312 blocks.
        ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096),
                (int) (disk.getUsableSpace() / 4096));
        System.out.println("MB free: " + StoragePlugin.GetUseableMemory(disk.getPath()));
        portal.stop();
    }

    private static void step(String call) {
        System.out.println();
        System.out.println("== " + call);
    }

    private void printUnity() {
        List<String> messages = Device.unityMessages();
        // Advances unitySeen as it prints, so no message is printed twice.
        for (; unitySeen < messages.size(); unitySeen++) {
            System.out.println("Unity receives: " + messages.get(unitySeen));
        }
    }

    private static void printUrl(Activity screen) {
        System.out.println("web screen loads: " + shadowOf(Device.webView(screen)).getLastLoadedUrl());
    }
}
