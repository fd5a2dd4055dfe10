/*
 * Turns a delivered broadcast into a status-bar notification. It reads the info text, ticker text
 * and package name from the extras, and builds a pending intent that reopens a named activity with
 * those same extras. It then posts the notification under id 0, after cancelling all of the app's
 * other notifications. Nothing is shown unless the context, intent, extras and info text are all
 * present. The icons and title are looked up by resource name in the given package, so they are
 * set only when a package name is supplied.
 */
package jp.gd.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

//==============================================================================================
//	Notification Plugin - ノーティフィケーション機能
//----------------------------------------------------------------------------------------------
// Module           : Broadcast受信 Class
//==============================================================================================
public class DoActionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context a_context, Intent a_intent) {
        if (a_context != null && a_intent != null) {
            Bundle _extra = a_intent.getExtras();
            if (_extra != null) {
        		// Intentに設定された文字情報を取得
                String _infoText = _extra.getString("infoText");
                String _tickerText = _extra.getString("tickerText");
                String _packageName = _extra.getString("packageName");
                Resources _resources = a_context.getResources();
                String _appName = "";
                // A missing infoText skips the notification entirely, while tickerText may be
                // null.
                if (_infoText != null) {
        			// このIntentをアクティブにする
                    Intent _instanceIntent = new Intent();  
                    String _localClassName = "com.prime31.UnityPlayerNativeActivity";
                    _instanceIntent.setClassName(a_context.getApplicationContext(), _localClassName);
                    // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity
                    // forward and removes the activities above it, instead of stacking a new one.
                    _instanceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Copying every extra lets the opened activity read the same infoText,
                    // tickerText and packageName.
                    _instanceIntent.putExtras(_extra);
                    _instanceIntent.setAction("activity");

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras each time.
                    PendingIntent _pendingIntent = PendingIntent.getActivity(a_context, 0,
                    		_instanceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Without a package name, the title stays the empty string.
                    if (_resources != null && _packageName != null)
                        _appName = a_context.getString(_resources.getIdentifier("app_name", "string", _packageName));

                    // Notification情報の生成
        			NotificationCompat.Builder _builder = new NotificationCompat.Builder(a_context.getApplicationContext());
                    _builder.setContentIntent(_pendingIntent);

                    _builder.setTicker(_tickerText);
                    if (_resources != null && _packageName != null) {
                        _builder.setSmallIcon(_resources.getIdentifier("notify", "drawable", _packageName));
                        _builder.setLargeIcon(BitmapFactory.decodeResource(_resources,
                                _resources.getIdentifier("app_icon", "drawable", _packageName)));
                    }
                    _builder.setContentTitle(_appName);
                    _builder.setContentText(_infoText);
                    _builder.setWhen(System.currentTimeMillis());
                    _builder.setDefaults(Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    // Tapping the notification dismisses it.
                    _builder.setAutoCancel(true);

                    // Notificationの実行
                    NotificationManager _manager = (NotificationManager) a_context
                    		.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clearing everything first and reusing id 0 means at most one notification
                    // from this app is visible at a time.
                    _manager.cancelAll();
                    _manager.notify(0, _builder.build());
                }
            }
        }
    }
}
