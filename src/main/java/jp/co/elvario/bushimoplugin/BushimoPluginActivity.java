/*
 * Gives the Unity side static entry points that launch BushimoActivity with a method number and an
 * optional option string. Each public Call method maps to one number: 1 for the ID request, 2 for
 * SDK login, 3 for the dashboard and 4 for the contact app, and these numbers must match the
 * switch in BushimoActivity.onCreate. Launching goes through StartBushimoActivity, which packs the
 * number and the option into intent extras. Results reach Unity as messages sent by
 * BushimoActivity, not as return values.
 */
package jp.co.elvario.bushimoplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * ブシモプラグインクラス.
 */
public class BushimoPluginActivity {

    /** ログ */
    static final String TAG = "BushimoPluginActivity";

    /** gcm senderID */
    static final String senderId = "YOUR_GCM_SENDER_ID";

    /** デバッグログフラグ */
    private static final boolean isDebug = true;
    /** トレースログ用 */
    private static final String Tab = "--- ";
    /** トレースログ用 */
    private static String indent = Tab;

    /**
     * BushimoActivity開始処理_入り口.
     *
     * @param activity ユニティ/アクティビティ
     * @param method 実行するメソッド
     */
    private static void StartBushimoActivity(final Activity activity, final int method) {
        final String rec = "StartBushimoActivity(activity, " + method + ")";
        traceBeginMethod(rec);
        // Passes a null option, so BushimoActivity skips setting contact-app parameters.
        StartBushimoActivity(activity, method, null);
        traceEndMethod(rec);
    }

    /**
     * BushimoActivity開始処理.
     *
     * @param activity ユニティ/アクティビティ
     * @param method 実行するメソッド
     * @param option 実行するメソッドのオプション
     */
    private static void StartBushimoActivity(final Activity activity, final int method, final String option) {
        final String rec = "StartBushimoActivity(activity, " + method + ", " + option + ")";
        traceBeginMethod(rec);

        final Intent intent = new Intent();
        intent.putExtra("METHOD", method);
        intent.putExtra("OPTION", option);
        // The target class is given by name, so renaming BushimoActivity or its package requires
        // changing this string.
        intent.setClassName(activity, "jp.co.elvario.bushimoplugin.BushimoActivity");
        // The method number also serves as the request code, so the launching activity sees the
        // same value in its own onActivityResult.
        activity.startActivityForResult(intent, method);

        traceEndMethod(rec);
    }

    /**
     * ブシモIDを取得.
     *
     * @param activity ユニティ/アクティビティ
     */
    public static void CallRequestBushimoId(final Activity activity) {
        final String rec = "CallRequestBushimoId()";
        traceBeginMethod(rec);
        // The ID request is the only path that starts without an option.
        StartBushimoActivity(activity, 1);
        traceEndMethod(rec);
    }

    /**
     * SDKの認証ログイン処理.
     *
     * @param activity ユニティ/アクティビティ
     * @param option ゲーム名&&ゲームバージョン&&ニックネーム
     */
    public static void CallBushimoSDKLogin(final Activity activity, final String option) {
        final String rec = "CallBushimoSDKLogin(activity, " + option + ")";
        traceBeginMethod(rec);
        StartBushimoActivity(activity, 2, option);
        traceEndMethod(rec);
    }

    /**
     * ダッシュボード起動.
     *
     * @param activity ユニティ/アクティビティ
     * @param option ゲーム名&&ゲームバージョン&&ニックネーム
     */
    public static void CallBushimoDashboard(final Activity activity, final String option) {
        final String rec = "CallBushimoDashboard()";
        traceBeginMethod(rec);
        StartBushimoActivity(activity, 3, option);
        traceEndMethod(rec);
    }

    /**
     * ネットワーク起動.
     *
     * @param activity ユニティ/アクティビティ
     * @param option ゲーム名&&ゲームバージョン&&ニックネーム
     */
    public static void CallBushimoContactApp(final Activity activity, final String option) {
        final String rec = "CallBushimoContactApp()";
        traceBeginMethod(rec);
        StartBushimoActivity(activity, 4, option);
        traceEndMethod(rec);

    }

    /**
     * トレースログ
     *
     * @param rec ログメソッド名
     */
    private static void traceBeginMethod(String rec) {
        if (isDebug == false) {
            return;
        }

        Log.d(TAG, indent + rec + " {");
        // Uses the same paired-indent scheme as BushimoActivity, but keeps its own separate indent
        // state.
        indent += Tab;
    }

    /**
     * トレースログ
     *
     * @param rec ログメソッド名
     */
    private static void traceEndMethod(String rec) {
        if (isDebug == false) {
            return;
        }

        // An end without a matching begin shortens indent below its starting Tab, and a later end
        // call then throws.
        indent = indent.substring(Tab.length());
        Log.d(TAG, indent + "} " + rec);
    }
}
