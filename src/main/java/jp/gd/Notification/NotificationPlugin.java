/*
 * Schedules one-off or repeating notification alarms through static methods. Initialize must run
 * first, because it stores the activity, the alarm service and an intent aimed at
 * DoActionReceiver, and every other method dereferences those fields. Each schedule call writes
 * the texts and the package name into that shared intent, then wraps it in a broadcast pending
 * intent with request code 0. As a result, a new schedule replaces the previous one rather than
 * adding to it. When the alarm fires, the receiver builds and shows the notification, and Cancele
 * rebuilds the same pending intent to match and remove the alarm.
 */
package jp.gd.Notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

//==============================================================================================
//	Notification Plugin - ノーティフィケーション機能
//----------------------------------------------------------------------------------------------
//Module            : Unity - Native Plugin for Android bridge - Class  (Java)
//==============================================================================================
public class NotificationPlugin extends Activity {

	// DoActionReceiverに送信するためのIntent.
	static private AlarmManager f_alarmManager = null;
	/**
	 * Every call reuses this intent, so its extras hold whatever the last schedule wrote.
	 */
	static private Intent f_intent = null;
	static private PendingIntent f_pendingIntent = null;

	static private Activity f_activity = null;
	//--------------------------------------------------------------------------------------------------
	// Method: 通知タイマーの初期化
	//--------------------------------------------------------------------------------------------------
	static public void Initialize(Activity a_activity) {
		f_activity = a_activity;
		f_intent = new Intent(f_activity, DoActionReceiver.class);
		f_alarmManager = (AlarmManager) f_activity.getSystemService(Context.ALARM_SERVICE);
	}
	//--------------------------------------------------------------------------------------------------
	// Method: 通知メッセージの設定
	//--------------------------------------------------------------------------------------------------
	static public void Play(String a_infoText, String a_tickerText) {
		// A zero offset makes the trigger time now, so the alarm fires at once.
		Play(a_infoText, a_tickerText, 0);
	}
	static public void Play(String a_infoText, String a_tickerText, long a_addMilliseconds) {
		// 現在時刻から通知時間を算出
		Calendar _calendar = Calendar.getInstance();
		// a_addMilliseconds is an offset from now; for example, 60000 fires one minute later.
		_calendar.setTimeInMillis(System.currentTimeMillis() + a_addMilliseconds);
		f_intent.putExtra("infoText", a_infoText);
		f_intent.putExtra("tickerText", a_tickerText);
		f_intent.putExtra("packageName", f_activity.getPackageName());
		// FLAG_UPDATE_CURRENT puts the new extras into any existing pending intent with request
		// code 0, so an alarm set earlier is replaced rather than duplicated.
		f_pendingIntent = PendingIntent.getBroadcast(f_activity, 0, f_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 以下で通知セット
		f_alarmManager.set(AlarmManager.RTC_WAKEUP, _calendar.getTimeInMillis(), f_pendingIntent);
	}
	//--------------------------------------------------------------------------------------------------
	// Method: 繰り返し通知メッセージの設定
	//--------------------------------------------------------------------------------------------------
	static public void RepeatPlay(String a_infoText, String a_tickerText, long a_interval) {
		RepeatPlay(a_infoText, a_tickerText, a_interval, 0);
	}
	/**
	 * a_interval is the repeat period in milliseconds, counted from the first trigger.
	 */
	static public void RepeatPlay(String a_infoText, String a_tickerText, long a_interval, long a_addMilliseconds) {
		// 現在時刻から通知時間を算出
		Calendar _calendar = Calendar.getInstance();
		_calendar.setTimeInMillis(System.currentTimeMillis() + a_addMilliseconds);
		f_intent.putExtra("infoText", a_infoText);
		f_intent.putExtra("tickerText", a_tickerText);
		f_intent.putExtra("packageName", f_activity.getPackageName());
		// RTC_WAKEUP, used by the next call, measures wall-clock time and wakes the device when
		// the alarm is due.
		f_pendingIntent = PendingIntent.getBroadcast(f_activity, 0, f_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 繰り返し通知セット
		f_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, _calendar.getTimeInMillis(), a_interval, f_pendingIntent);
	}
	//--------------------------------------------------------------------------------------------------
	// Method: 通知メッセージの解除
	//--------------------------------------------------------------------------------------------------
	static public void Cancele() {
		// The alarm service matches alarms by an equal intent, so rebuilding from the same
		// f_intent with request code 0 finds whatever Play or RepeatPlay last set.
		f_pendingIntent = PendingIntent.getBroadcast(f_activity, 0, f_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		f_alarmManager.cancel(f_pendingIntent);
	}
}
