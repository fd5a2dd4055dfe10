/*
 * Maps named dashboard actions to page addresses and opens them in the SDK's web screens. Every go
 * overload first turns its action into a URL with action2Url. It then either starts
 * BsmoLoginActivity for a result or hands the URL to a web activity that is already running, found
 * via BsmoLoginActivity.sharedInstance or BsmoHelpers.getCurrentActivity. Which path is taken
 * depends on Bushimo's isSDK flag or on an explicit modal flag.
 */
package com.tallerex.bushimo.sdk.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tallerex.bushimo.sdk.android.api.BsmoUser;
import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoLogUtil;

/**
 * DashBoard起動対応
 */
public class BsmoDashboard{
	//　ダッシュボード起動時に必要なアクター
	/** contact app アクター */
	public final static String ACTION_CONTACT_APP = "contactapp";
	/** apptop アクター */
	public final static String ACTION_APP_TOP = "apptop";

	/** dashboardtop アクター */
	public final static String ACTION_DASHBOARD_TOP = "dashboardtop";

	/** mypage アクター */
	public final static String ACTION_MYPAGE = "mypage";
	/** myapps アクター */
	public final static String ACTION_MYAPPS = "myapps";
	/** login アクター */
	public final static String ACTION_LOGIN = "login";
	/** inapplogin アクター */
	public final static String ACTION_INAPPLOGIN = "inapplogin";

	/** sns_login アクター */
	public final static String ACTION_SNS_LOGIN = "sns_login";

	/** top アクター */
	public final static String ACTION_TOP = "top";
	/** register アクター */
	public final static String ACTION_REGISTER = "register";
	/** game アクター */
	public final static String ACTION_GAME = "game";

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private BsmoDashboard() {

	}

	/**
	 * ダッシュボードを開く<br>
	 * 未ログイン状態なら、ログインダッシュボードを開き<br>
	 * ログイン済みならダッシュボードTOP ({@link #ACTION_DASHBOARD_TOP})を開きます。
	 * @param context コンテキスト
	 */
	public static void go(final Context context) {
		// A null current user counts as logged out: it leads to ACTION_LOGIN, which in turn sets
		// cantClose in the two-argument go.
		BsmoUser user = Bushimo.getSharedInstance().getCurrentUser();
		if (user == null) {
			BsmoDashboard.go(context, BsmoDashboard.ACTION_LOGIN);
		} else {
			BsmoDashboard.go(context, BsmoDashboard.ACTION_DASHBOARD_TOP);
		}
	}

	/**
	 * ダッシュボードを開く
	 * @param context コンテキスト
	 * @param action ダッシュボードの種類(BsmoDashboard.ACTION_XXXX)
	 */
	public static void go(final Context context, final String action) {
		BsmoLogUtil.d("BushimoSDK BsmoDashboard","gogo dashboard " + action);
		String url = action2Url(action);

		// With isSDK a new BsmoLoginActivity is started with request code 0 and the URL in the
		// "url" extra; context must be an Activity because of the cast below.
		if (Bushimo.getSharedInstance().isSDK()) {
			Intent intent = new Intent(context, BsmoLoginActivity.class);
			intent.putExtra("url", url);
			// Only the login page is flagged cantClose; every other action opens a screen without
			// that flag.
			if (BsmoDashboard.ACTION_LOGIN.equals(action)){
				intent.putExtra("cantClose", true);
			}


			((Activity)context).startActivityForResult(intent, 0);
		}

		else{
			// Otherwise no activity is started: the URL is loaded into the shared login screen,
			// and if none is set the call does nothing.
			BsmoLoginActivity act = BsmoLoginActivity.sharedInstance;

			if (act!=null) {
				act.go(url);
			}
		}
	}

	/**
	 * ダッシュボードを開く
	 * 既にダッシュボードが実行されている場合は、画面遷移する。
	 *
	 * @param context コンテキスト
	 * @param action 表示ページ
	 * @param isModal モーダルかどうか
	 */
	public static void go(final Context context, final String action, final boolean isModal) {
		BsmoLogUtil.d("BushimoSDK BsmoDashboard","go dashboard " + action);

		String url = action2Url(action);
		// Modal requests start BsmoLoginActivity with request code 9999 whatever isSDK says, so
		// onActivityResult can tell them from the code-0 launch of the two-argument go.
		if (isModal) {
			Intent intent = new Intent(context, BsmoLoginActivity.class);
			intent.putExtra("url", url);
			if (BsmoDashboard.ACTION_LOGIN.equals(action)){
				intent.putExtra("cantClose", true);
			}

			((Activity)context).startActivityForResult(intent, 9999);
		} else {
			// Non-modal requests reuse the foreground activity: with either isSDK value a
			// BsmoWebActivity, including its subclass BsmoLoginActivity, is handed the URL, and
			// any other or absent activity leaves the call without effect.
			if (Bushimo.getSharedInstance().isSDK()) {
				Activity activity = BsmoHelpers.getCurrentActivity();

				if (activity!=null && activity instanceof BsmoWebActivity) {
					BsmoWebActivity webactivity = (BsmoWebActivity)activity;

					webactivity.go(url);
				}
			}

			else {


				Activity activity = BsmoHelpers.getCurrentActivity();


				if (activity!=null) {
					if (activity instanceof BsmoWebActivity) {
						BsmoWebActivity webactivity = (BsmoWebActivity)activity;

						webactivity.go(url);
					} else if (activity instanceof BsmoLoginActivity) {
						BsmoLoginActivity webactivity = (BsmoLoginActivity)activity;

						webactivity.go(url);
					}
				}
			}
		}
	}

	/**
	 * 与えられたURLを開く
	 * @param context コンテキスト
	 * @param url 開くURL
	 */
	public static void openUrl(final Context context, final String url) {
		// Skips the action lookup and always starts a new BsmoLoginActivity with request code
		// 9999, as a modal go does; context must be an Activity.
		Intent intent = new Intent(context, BsmoLoginActivity.class);
		intent.putExtra("url", url);
		((Activity)context).startActivityForResult(intent, 9999);
	}

	/**
	 * 「ご意見・感想」ページを開く
	 * @param context コンテキスト
	 */
	public static void goContactApp(final Context context) {
		// Goes through the two-argument go, so whether a new screen opens depends on isSDK.
		go(context,BsmoDashboard.ACTION_CONTACT_APP);
	}

	/**
	 * アクターからUrlを生成する。
	 *
	 * @param action アクター
	 * @return 遷移先のURL
	 */
	protected static String action2Url(final String action) {
		// Each branch calls equals on the constant, so a null or unknown action reaches the final
		// else and gets the same page as ACTION_TOP; for example ACTION_REGISTER has no branch of
		// its own.
		String url="";

		if (BsmoDashboard.ACTION_TOP.equals(action)) {
			url = "https://www.portal.example/m/";
		}
		else if (BsmoDashboard.ACTION_MYAPPS.equals(action)) {
			url = "https://www.portal.example/m/apps/my_apps.htm";
		}
		else if (BsmoDashboard.ACTION_MYPAGE.equals(action)) {
			url = "https://www.portal.example/m/dashboard/?to=mypage";

		} else if (BsmoDashboard.ACTION_LOGIN.equals(action)) {
			// The login address is taken from BsmoInternalConstant rather than built here.
			url = BsmoInternalConstant.URL_LOGIN;

		} else if (BsmoDashboard.ACTION_INAPPLOGIN.equals(action)) {
			url = "https://www.portal.example/m/login/";
		} else if (BsmoDashboard.ACTION_APP_TOP.equals(action)) {

			// The app key is read from the bsmo_app_id string resource through the foreground
			// activity and put in place of %s in the detail page query.
			url = String.format("https://www.portal.example/m/apps/detail.htm?key=%s",BsmoHelpers.getCurrentActivity().getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_app_id")));

		} else if (BsmoDashboard.ACTION_DASHBOARD_TOP.equals(action)) {
			// Dashboard top is a bundled asset page, the only action here that resolves to a local
			// file instead of a web address.
			url = "file:///android_asset/bsmo_html/index_nochat.html";
		}

		else if (BsmoDashboard.ACTION_GAME.equals(action)) {
			url = "https://www.portal.example/m/dashboard/?to=apps";
		}


		else if (BsmoDashboard.ACTION_CONTACT_APP.equals(action)) {
			url = "https://www.portal.example/m/contact_app/input.htm";
		}
		else if (BsmoDashboard.ACTION_SNS_LOGIN.equals(action)) {
			url = "https://www.portal.example/m/dashboard/?to=sns_login";
		}

		else {
			url = "https://www.portal.example/m/";

		}

		return url;
	}
}
