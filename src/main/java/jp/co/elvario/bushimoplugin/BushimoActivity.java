/*
 * Runs as a short-lived screen that the Unity game starts to drive the SDK, reports the outcome
 * back to Unity, and then closes. onCreate reads a method number and an optional option string
 * from the launching intent and passes the option to the SDK as contact-app parameters. It then
 * dispatches on the number: 1 returns the current ID, 2 logs in, 3 opens the dashboard and 4 opens
 * the contact app. The method field is shared state: the SDK callbacks and onActivityResult read
 * it to choose which Unity message to send, and paths 3 and 4 reset it to 0. Every reply goes to
 * the Unity object BushimoData through UnitySendMessage and is followed by finish().
 */
package jp.co.elvario.bushimoplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.tallerex.bushimo.sdk.android.api.BsmoContactAppObject;
import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoDashboard;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/**
 * ブシモAuthorization用アクティビティクラス.
 */
public class BushimoActivity extends BsmoBaseActivity {

    /** ログ */
    static final String TAG = "BushimoActivity";
    /** デバッグログフラグ */
    private static final boolean isDebug = true;
    /** トレースログ用 */
    private static final String Tab = "--- ";
    /** トレースログ用 */
    private static String indent = Tab;

    /** プラグインクラス名 */
    private static final String PLUGIN_CLASS = "BushimoData";
    /** ブシモID同期メソッド名 */
    private static final String METHOD_SET_BUSHIMO_ID = "SetBushimoID";
    /** ブシモID更新メソッド名 */
    private static final String METHOD_UPDATE_BUSHIMO_ID = "UpdateBushimoID";
    /** ブシモログインリセット用メソッド名 */
    private static final String METHOD_RESET_LOGIN = "ResetLogin";
    /** 接続キャンセル通知メソッド名 */
    private static final String METHOD_CANCEL_CONNECT = "CancelConnect";

    /** 実行するメソッドの種類 */
    private int method = 0;

    /**
     * onCreate.
     * @param savedInstanceState 保存されていたイベント
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String rec = "onCreate()";
        // On every path, each traceBeginMethod here is matched by a traceEndMethod, because the
        // end call strips one indent step and unmatched ends would make substring run past the
        // string.
        traceBeginMethod(rec);

        super.onCreate(savedInstanceState);

        // requestWindowFeature only takes effect if it is called before the window's content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        BsmoHelpers.setCurrentActivity(this);

        // インテントの処理
        final Intent intent = getIntent();
        // A missing METHOD extra gives 0, which falls to the default branch and replies with
        // CancelConnect.
        method = intent.getIntExtra("METHOD", 0);
        // OPTION is null when the plugin's one-argument start path is used, and then no contact
        // parameters are set.
        final String option = intent.getStringExtra("OPTION");

        traceLog("method = " + method + ", option = " + option);

        // Only obtains the SDK's shared instance; nothing else is done with it here.
        autoAuthorizationBushimo();

        if (option != null) {
            // ゲーム名&&ゲームバージョン&&ニックネーム
            final String[] sprit = Arrays.copyOf(option.split("&&", -1), 3);

            // The option holds three "&&"-separated parts. For example, "g1&&1.0&&nick" gives
            // gameUid "g1", version "1.0" and nickname "nick"; "g1&&1.0&&" gives an empty nickname,
            // and a missing part is left null.
            final BsmoContactAppObject contactApp = new BsmoContactAppObject();
            // Parts beyond the third are dropped by the copy to length 3, so "a&&b&&c&&d" still
            // gives the nickname "c".
            contactApp.gameUid = sprit[0];
            contactApp.gameVersion = sprit[1];
            contactApp.nickname = sprit[2];

            Bushimo.getSharedInstance().setContactAppParam(contactApp);

            if (method == 2) {
                // Only the login path also passes the game UID as the app-use option.
                Bushimo.getSharedInstance().setAppUseOption(sprit[0]);
            }
        }

        // Case 1 and the default always reply and finish at once, and case 2 does so only when the
        // user is already authorized; cases 3 and 4 leave the activity open and rely on
        // onActivityResult or the dashboard-closed callback to reply.
        switch (method) {
        case 1: // メソッド1
            returnResponseBushimoId();
            break;
        case 2: // メソッド2
            authorizationBushimo();
            break;
        case 3: // メソッド3
            openDashBoard();
            break;
        case 4: // メソッド4
        	openContactApp();
           break;
        default:
            returnEmpty();
            break;
        }

        traceEndMethod(rec);
    }

    /**
     * onDestory.
     */
    @Override
    protected void onDestroy() {
        final String rec = "onDestroy()";
        traceBeginMethod(rec);

        super.onDestroy();

        traceEndMethod(rec);
    }

    /**
     * onActivityResult.
     *
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data インテント
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final String rec = "onActivityResult(" + requestCode + ", " + resultCode + ", data)";
        traceBeginMethod(rec);

        super.onActivityResult(requestCode, resultCode, data);

        // Paths 3 and 4 set method to 0, so returning from the dashboard or the contact app sends
        // CancelConnect; for methods 1 and 2, the ID is sent only if the SDK now reports an
        // authorized user, and CancelConnect is sent otherwise.
        if (method != 0 && Bushimo.getSharedInstance().isAuthorized()) {
            returnResponseBushimoId();
        } else {
            returnEmpty();
        }

        traceEndMethod(rec);
    }

    /**
     * ブシモ off app auth の結果受け取り用実装
     */
    @Override
    public void bushimoDidAuthorized() {
        final String rec = "bushimoDidAuthorized()";
        traceBeginMethod(rec);

        super.bushimoDidAuthorized();

        // The method field decides which Unity method receives the ID; with method 0, no message
        // is sent and the activity just finishes.
        returnResponseBushimoId();

        traceEndMethod(rec);
    }

    /**
     * ログアウトしたときの処理.
     * <p>
     * ブシモログインリセット.
     */
    @Override
    public void bushimoCurrentUserChanged() {
        final String rec = "bushimoCurrentUserChanged()";
        traceBeginMethod(rec);

        super.bushimoCurrentUserChanged();

        // A user change is reported to Unity as a login reset, not as a new ID.
        returnResponseResetLogin();

        traceEndMethod(rec);
    }

    /**
     * ダッシュボードの戻るボタンが押された時に呼ばれる処理
     * dashboard側closeを検知
     */
    @Override
    public void bushimoDashBoardClosed() {
        final String rec = "bushimoDashBoardClosed()";
        traceBeginMethod(rec);

        super.bushimoDashBoardClosed();

        // 接続キャンセルを通知
        UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_CANCEL_CONNECT, "");

        // Closes this activity right after the cancel notice, so control returns to the launching
        // activity.
        finish();

        traceEndMethod(rec);
    }

    /**
     * ユーザのバージョンが古い場合に呼ばれる。
     */
    public void bushimoPFVersionUpRequest() {
        final String rec = "bushimoVersionUpRequest()";
        traceBeginMethod(rec);
        // An outdated version is reported to Unity in the same way as a logout, with ResetLogin,
        // and the activity finishes.
        returnResponseResetLogin();
        traceEndMethod(rec);
    }

    /**
     * 自動で認証する場合を処理.
     */
    private void autoAuthorizationBushimo() {
        Bushimo.getSharedInstance();
    }

    /**
     * ブシモIDを返答する
     * メソッド1もメソッド2も最終的にここを通る.
     */
    private void returnResponseBushimoId() {
        final String rec = "returnResponseBushimoId()";
        traceBeginMethod(rec);

        // Bushimo ID
        String id = "";
        // When no user is authorized, the ID stays an empty string, so for methods 1 and 2 Unity
        // still receives a call with "" as its argument.
        if (Bushimo.getSharedInstance().isAuthorized()) {
            id = Bushimo.getSharedInstance().getCurrentUser().getUserId();
        }
        traceLog("_____ id:" + id);

        // UnityPlayerにBushimo IDを通知
        if (method == 1) {
            // Method 1 goes to SetBushimoID and method 2 to UpdateBushimoID; any other value sends
            // nothing.
            UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_SET_BUSHIMO_ID, id);
        } else if (method == 2) {
            UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_UPDATE_BUSHIMO_ID, id);
        }

        // finish() runs even when no message was sent.
        finish();

        traceEndMethod(rec);
    }

    /**
     * ブシモの認証を行う.
     * 既に認証済みであればブシモIDを返答し、
     * 認証されていなければブシモのログイン画面を開く.
     */
    private void authorizationBushimo() {
        final String rec = "authorizationBushimo()";
        traceBeginMethod(rec);
        // If the user is already authorized, the ID is returned at once; otherwise the SDK's
        // authorization flow is started with this activity, and the reply comes later from
        // bushimoDidAuthorized or onActivityResult.
        if (Bushimo.getSharedInstance().isAuthorized()) {
            returnResponseBushimoId();
        } else {
            // Off app authorization mode
            Bushimo.getSharedInstance().authorization(this);
        }
        traceEndMethod(rec);
    }

    /**
     * ブシモダッシュボードを開く.
     */
    private void openDashBoard() {
        final String rec = "openDashBoard()";
        traceBeginMethod(rec);

        // Clearing method makes later onActivityResult and bushimoDidAuthorized calls skip the ID
        // reply: the first sends CancelConnect and the second sends nothing.
        method = 0;

        BsmoDashboard.go(this);

        traceEndMethod(rec);
    }

    /**
     * ブシモネットワークを開く.
     */
    private void openContactApp() {
        final String rec = "openContactApp()";
        traceBeginMethod(rec);

        // Uses the same reset as the dashboard path, for the same reason.
        method = 0;

        BsmoDashboard.goContactApp(this);

        traceEndMethod(rec);
    }

    /**
     * ブシモログインリセットを返答する.
     */
    private void returnResponseResetLogin() {
        final String rec = "returnResponseResetLogin()";
        traceBeginMethod(rec);

        // UnityPlayerにブシモログインリセットを通知
        UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_RESET_LOGIN, "");

        finish();
        traceEndMethod(rec);
    }

    /**
     * 接続キャンセルを返答.
     */
    private void returnEmpty() {
        final String rec = "returnResponseResetLogin()";
        traceBeginMethod(rec);

        // UnityPlayerに接続キャンセルを通知
        UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_CANCEL_CONNECT, "");

        finish();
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
        // Each begin adds one Tab, so nesting depth shows as repeated prefixes; for example,
        // onCreate logs "--- onCreate() {" and the lines logged inside it start with "--- --- ".
        indent += Tab;
    }

    /**
     * トレースログ
     *
     * @param str ログ内容
     */
    private static void traceLog(String str) {
        if (isDebug == false) {
            return;
        }

        Log.d(TAG, indent + str);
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

        // Removes one Tab from the front before logging, so the closing line sits at the same
        // depth as its opening line; if indent is shorter than Tab, substring throws.
        indent = indent.substring(Tab.length());
        Log.d(TAG, indent + "} " + rec);
    }
}
