/*
 * Checks the notification plug-in through Robolectric's alarm and notification managers. Each test
 * starts with a game activity and calls Initialize before Play or RepeatPlay schedule an alarm.
 * Firing that alarm, or sending the broadcast yourself, runs the receiver on the main looper,
 * which posts the notification.
 */
package jp.gd.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prime31.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {

    private UnityPlayerNativeActivity game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void initialize() {
        // The game activity, created and resumed, is the plug-in's context.
        game = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationPlugin.Initialize(game);
    }

    private int drawable(String name) {
        return game.getResources().getIdentifier(name, "drawable", game.getPackageName());
    }

    @Test
    public void playPostsTheNotificationWhenTheAlarmFires() {
        NotificationPlugin.Play("Stamina is full", "Ready", 0);
        // The alarm is fired by hand, and idling the main looper lets the receiver post the
        // notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        // The title is not one of the arguments, so it comes from the app's resources.
        assertEquals("Nintama", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Ready", posted.tickerText);
        assertEquals(drawable("notify"), posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        // Tapping opens the game and carries the text as infoText.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Stamina is full", tap.getStringExtra("infoText"));
    }

    @Test
    public void delaysRepeatsReplacementAndCancel() {
        long now = System.currentTimeMillis();
        NotificationPlugin.Play("a", "a", 3_600_000);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The third argument is a delay in milliseconds, added to the current time.
        assertTrue(alarm.getTriggerAtMs() >= now + 3_600_000);

        NotificationPlugin.RepeatPlay("b", "b", 60_000, 1_000);
        // Still one alarm: the repeating one replaced the hour-delayed one instead of being added.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarm = alarms.peekNextScheduledAlarm();
        // The third argument of RepeatPlay is the interval, as this assertion shows.
        assertEquals(60_000, alarm.getIntervalMs());
        // It fires sooner than the replaced alarm, so the fourth argument is its delay.
        assertTrue(alarm.getTriggerAtMs() < now + 3_600_000);

        NotificationPlugin.Cancele();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aBroadcastWithoutInfoTextPostsNothing() {
        // Without the infoText extra the receiver posts nothing.
        game.sendBroadcast(new Intent(game, DoActionReceiver.class).putExtra("tickerText", "Ready")
                .putExtra("packageName", game.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
