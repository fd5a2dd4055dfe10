/*
 * Single shared entry point that keeps the login state: an access token, a login type and the
 * current user, all read from and written to private shared preferences. The constructor
 * subscribes to named notifications ("authError", "PFversionError", "userChanged",
 * "dashboardClosed", "completeAuth") and relays each to whichever activity BsmoHelpers reports as
 * current. Call initialize first so the current activity and consumer key are set. Login then runs
 * in two steps: oauthAuthorization opens the browser, and oauthCallback takes the returned token,
 * fetches the profile, stores it, registers app use and finally launches the activity named by the
 * bsmo_callback_activity resource.
 */
package com.tallerex.bushimo.sdk.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.bushimo.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoBaseNativeActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoDashboard;
import com.tallerex.bushimo.sdk.android.ui.BsmoWebActivity;

import java.util.HashMap;

public class Bushimo {

	/**
	 * Created lazily by getSharedInstance; the constructor is private, so this is the only
	 * instance.
	 */
	private static Bushimo mBushimo;

	private BsmoRequestDownloader mRequests; // ダウンローダ

	/**
	 * Cached copy of the "access_token" preference; it is reloaded by authorization, set by
	 * oauthCallback and cleared by removeUserInfo. isAuthorized depends only on it.
	 */
	private String mAccessToken;
	private String mConsumerkey; // コンシューマーキー
	/**
	 * Null until authorization first runs; after that it is never null, because a missing
	 * "loginType" preference falls back to "login".
	 */
	private String mLoginType;
	
	private BsmoUser mCurrentUser; // 認証ユーザー

	/**
	 * Boxed so that isSupportedBilling returns null until setSupportedBilling has been called.
	 */
	private Boolean mSupportedBilling;
	/**
	 * Starts as true and is overwritten by each initialize call according to the activity's
	 * package name.
	 */
	private boolean mIsSDK;

	/**
	 * Runs once. Each observer below does its work only when its notification is posted later, so
	 * it is safe for them to call getSharedInstance, which by then returns this instance.
	 */
	private Bushimo() {
		mRequests = new BsmoRequestDownloader();
		mIsSDK = true;

		// 認証エラーによるアクセストークンの削除
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "authError", new Runnable() {
			public void run() {
				BsmoLogUtil.d("BushimoSDK", "Auth error アクセストークン削除");
				// Logs out and then shows the invalid-token alert. Its text comes from a string
				// resource, so a current activity must exist at this point.
				BsmoHelpers.logout(); // アカウント削除

				// アラート表示
				BsmoHelpers.alert(null, BsmoHelpers.getCurrentActivity().getString(
							Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_invalid_accesstoken")), 
						new DialogInterface.OnClickListener() {
							// Confirming the alert calls authorization with "requiredLogin". With
							// no token left in preferences, that opens the login dashboard.
							public void onClick(DialogInterface dialog, int which) {
								// アクセストークンを再取得
								Bushimo.this.authorization(BsmoHelpers.getCurrentActivity(), "requiredLogin");
							}
						});

			}
		});

		// ネイティブ時バージョンアップ通知
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "PFversionError", new Runnable() {
			public void run() {
				// The cast type depends on BsmoHelpers.isUseNativeActivity. If the current
				// activity does not extend the matching base class, the cast throws
				// ClassCastException. The same pattern repeats in the observers below.
				if (BsmoHelpers.getCurrentActivity() != null) {
					if (BsmoHelpers.isUseNativeActivity) {
						BsmoBaseNativeActivity act = (BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoPFVersionUpRequest();
					} else {
						BsmoBaseActivity act = (BsmoBaseActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoPFVersionUpRequest();
					}
				}
			}
		});

		// 現在認証ユーザーが替わったタイミングでの通知
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "userChanged", new Runnable() {
			public void run() {
				if (BsmoHelpers.getCurrentActivity() != null) {
					if (BsmoHelpers.isUseNativeActivity) {
						BsmoBaseNativeActivity act = (BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoCurrentUserChanged();
					} else {
						BsmoBaseActivity act = (BsmoBaseActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoCurrentUserChanged();
					}
				}
			}
		});

		// ダッシュボード終了タイミング
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "dashboardClosed", new Runnable() {
			public void run() {
				if (BsmoHelpers.getCurrentActivity() != null) {
					if (BsmoHelpers.isUseNativeActivity) {
						BsmoBaseNativeActivity act = (BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoDashBoardClosed();
					} else {
						BsmoBaseActivity act = (BsmoBaseActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoDashBoardClosed();
					}
				}
			}
		});

		// 正常に認証完了
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "completeAuth", new Runnable() {
			public void run() {
				if (BsmoHelpers.getCurrentActivity() != null) {
					if (BsmoHelpers.isUseNativeActivity) {
						BsmoBaseNativeActivity act = (BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoDidAuthorized();

					} else {
						BsmoBaseActivity act = (BsmoBaseActivity) BsmoHelpers.getCurrentActivity();
						act.bushimoDidAuthorized();
					}
				}
			}
		});

	}

	/**
	 * SDKの共有インスタンス
	 *
	 * @return SDKの共有インスタンス
	 */
	public static Bushimo getSharedInstance() {

		// 生成がされていなければオーソリ
		boolean isAuth = false;
		// Double-checked creation. isAuth is set only by the call that actually built the
		// instance, so authorization runs once, after the lock is released.
		if (mBushimo == null) {
			synchronized (Bushimo.class) {
				if (mBushimo == null) {
					mBushimo = new Bushimo();
					isAuth = true;
				}
			}
		}
		// The nested getSharedInstance call finds mBushimo already set and leaves isAuth false, so
		// it cannot recurse. Authorization runs with a null type, which falls back to the stored
		// login type. With nothing stored this becomes "login", which never opens the login
		// screen.
		if (isAuth) {
			Bushimo.getSharedInstance().authorization(BsmoHelpers.getCurrentActivity(), null);
		}

		return mBushimo;
	}

	// -------------------------------------------------------------------------
	// public 初期化と終了処理
	// -------------------------------------------------------------------------

	/**
	 * 認証状態のチェック
	 *
	 * @return 認証していればtrue
	 */
	public boolean isAuthorized() {
		// True whenever any token string is cached, even an empty one; the token is not validated
		// here.
		return (mAccessToken != null);
	}

	/**
	 * 初期化
	 *
	 * @param activity 初期化を行う主体の画面
	 * @param savedInstanceState レジューム有効性
	 */
	public void initialize(Activity activity, Bundle savedInstanceState) {
		// Set first because getResourceId and the preference helpers below read the current
		// activity from BsmoHelpers.
		BsmoHelpers.setCurrentActivity(activity);

		// パッケージ名からSDK経由の起動かを判定
		if (activity.getPackageName().startsWith("com.tallerex.bushimo.android")) {
			// Packages starting with that prefix count as not launched through the SDK; every
			// other package sets the flag back to true.
			mIsSDK = false;
		} else {
			mIsSDK = true;
		}

		// リソースからconsumerkeyを決定
		if (mConsumerkey == null) {
			// Read only on the first call; later calls keep the first key even if the resource
			// changes.
			mConsumerkey = activity.getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key"));
		}
		// restore is reached only when the activity is being recreated with saved state.
		if (savedInstanceState != null) {
			Bushimo.this.initializeImpl(savedInstanceState);
		}


	}

	private void initializeImpl(Bundle savedInstanceState) {
		restore(savedInstanceState);
	}

	/**
	 * ユーザーの認証
	 *
	 * @param activity 認証を行うイベントの主体Activity
	 * @param requestAuthrizeType 認証タイプ (login, optionalLogin, requiredLogin)
	 */
	public void authorization(Activity activity, String requestAuthrizeType) {

		// プリファレンスチェック
		SharedPreferences sp = BsmoHelpers.getSharedPreferencesPrivate();

		// Fields are refreshed from preferences on every call, so values written elsewhere, such
		// as by oauthCallback, take effect here.
		mAccessToken = sp.getString("access_token", null);
		mLoginType = sp.getString("loginType", null);
		if (mLoginType==null) {
			mLoginType = "login";
		}

		// Example: a null request with stored loginType "requiredLogin" behaves like an explicit
		// "requiredLogin".
		if (requestAuthrizeType == null) {
			requestAuthrizeType = mLoginType;
		}
		
		
		// With a cached token, no server call is made.
		if (this.isAuthorized()) {
			// アクセストークンがもう保存されている
			String id = sp.getString("userId", null);
			String nickname = sp.getString("nickname", null);

			// とりあえずプリファレンスからID情報を取得
			HashMap<String, String> userAttr = new HashMap<String, String>();
			userAttr.put("id", id);
			userAttr.put("nickname", nickname);
			// The user is built only from the stored id and nickname; either value may be null if
			// it was never saved.
			this.mCurrentUser = new BsmoUser(userAttr);

		} else {
			// ログインが必要な認証タイプならログイン画面へ
			if ("optionalLogin".equals(requestAuthrizeType)
					|| "requiredLogin".equals(requestAuthrizeType)) {
				// Only these two types open the login dashboard; "login" or any other value leaves
				// the user logged out without showing UI.
				BsmoDashboard.go(activity,BsmoDashboard.ACTION_LOGIN);
			}
		}

	}

	public void authorization(Activity activity) {
		// The no-type overload always forces the login screen when no token is stored.
		authorization(activity, "requiredLogin");
	}

	/**
	 * oAuth認証：アプリ外部のブラウザで認証し、処理を戻す
	 *
	 * @param lastActivity 認証を行うイベントの主体Activity
	 */
	public void oauthAuthorization(Activity lastActivity) {

		// Does nothing when a token is already cached.
		if (!this.isAuthorized()) {
			// ブラウザ認証画面をデフォルトブラウザで開く
			String baseUrl = "https://www.portal.example/m/login/";

			Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
			builder.appendQueryParameter(
					"consumer_key",
					lastActivity.getString(Bushimo.getSharedInstance().getResourceId(0,"string", "bsmo_consumer_key")));

			builder.appendQueryParameter(
					"callback_url",
					new StringBuilder().append(lastActivity.getString(Bushimo.getSharedInstance().getResourceId(0,"string", "bsmo_callback_scheme"))).append("://callback").toString());
			builder.appendQueryParameter("enable_sns_login", "1");
			builder.appendQueryParameter("enable_sns_login_facebook", "1");
			Uri uri = builder.build();
			Log.d("dbg", "consumerKey=" + lastActivity.getString(Bushimo.getSharedInstance().getResourceId(0,"string","bsmo_consumer_key")));

			// The default browser handles the login. The result comes back later through
			// oauthCallback, not as a return value.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(uri);
			lastActivity.startActivity(browserIntent);

		}
	}

	public void save(Bundle savedInstanceState) {

	}

	public void restore(Bundle savedInstanceState) {

	}

	/**
	 * oAuthコールバック処理
	 *
	 * @param uri oAuthコールバックのURI
	 */
	public void oauthCallback(Uri uri , final BsmoBaseActivity activity) {

		// クエリにはアクセストークンが含まれるためログには出さない
		BsmoLogUtil.d("BushimoSDK", "oauthCallback " + uri.buildUpon().clearQuery().build());

		// callback結果の取得
		final String accessToken = uri.getQueryParameter("access_token");
		// Captured as a final variable because it is read much later, inside the nested app-use
		// listener, to decide the callback extra.
		final String sns = uri.getQueryParameter("sns");

		// Without a token, the profile request is skipped and the callback activity is launched
		// with no extra.
		if (accessToken != null) {

			// Tokenが取得できたのでユーザー情報を取得
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("accessToken", accessToken);

			// consumerKeyも一緒に渡す
			params.put("consumerKey", BsmoHelpers.getCurrentActivity().getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key")));

			// Fetches the "entry" item of the user's own profile using the new token. The token is
			// stored only after this succeeds with 200.
			mRequests.startRequestResponseItem("rest/wapi/person/@me/@self/", params, "entry",
					new BsmoOnRequestResultListener<HashMap<String, String>>() {

						public void onError(int errorCode, int responseCode) {
							BsmoLogUtil.d("BushimoSDK", "oauthCallback onError " + errorCode + "," + responseCode);

							// A 412 response leaves the current activity open; every other error
							// closes it.
							if(BsmoHelpers.getCurrentActivity()!=null&&responseCode!=412){
								BsmoHelpers.getCurrentActivity().finish();
							}

						}

						public void onResponse(int responseCode,
								HashMap<String, String> response) {

							// Any response code other than 200 is treated as failure even though
							// onResponse was called.
							if (responseCode == 200) {

								SharedPreferences sp = BsmoHelpers.getSharedPreferencesPrivate();
								String oldAccessToken = sp.getString("access_token", null);
								// An earlier non-empty token means a different login is replacing
								// it, so "userChanged" is posted before the old data is wiped.
								if (oldAccessToken != null && oldAccessToken.length() > 0) {
									// 以前に保存していたtokenが存在したときはユーザーチェンジ
									BsmoNotificationCenter.getSharedInstance().postNotification("userChanged");
								}
								// アクセストークン情報をクリア
								Bushimo.this.removeUserInfo();

								// プリファレンス更新
								SharedPreferences.Editor editor = sp.edit();
								// These writes must follow removeUserInfo, which deletes the same
								// three keys; in the reverse order the new token and user would be
								// erased.
								editor.putString("access_token",accessToken);
								editor.putString("userId", response.get("id"));
								editor.putString("nickname",response.get("nickname"));
								editor.commit();

								// ユーザー情報
								Bushimo.this.mAccessToken = accessToken;
								Bushimo.this.mCurrentUser = new BsmoUser(response);

								BsmoLogUtil.d("BushimoSDK", "oauthCallback onResponse " + responseCode + "," + response);

								// Login counts as complete only after app use is registered. If
								// registration fails, the just-stored credentials are logged out
								// again.
								BsmoAppUse appUse = new BsmoAppUse();
								appUse.registAppUse(new BsmoOnRequestResultListener<HashMap<String , String>>() {
									@Override
									public void onError(int errorCode , int responseCode) {

										BsmoLogUtil.d("BushimoSDK", "app_use onError " + errorCode + "," + responseCode);
										// エラーが起こった場合はユーザー情報をクリアにする。
										BsmoHelpers.logout();

										if(BsmoHelpers.getCurrentActivity()!=null){
											BsmoHelpers.getCurrentActivity().finish();
										}
									}

									@Override
									public void onResponse(int responseCode , HashMap<String , String> response) {
										BsmoLogUtil.d("BushimoSDK", "app_use onResponse");

										// 認証作業完了通知
										BsmoNotificationCenter.getSharedInstance().postNotification("completeAuth");
										// 現在のActivityを閉じる
										if (BsmoHelpers.getCurrentActivity() != null) {
											BsmoHelpers.getCurrentActivity().finish();
										}
										// コールバック先のActivityを起動する。SNSログイン時はその旨を渡す
										Integer id = null;
										// An "sns" value of "1" maps to id 3, which
										// startCallBackActivity sends under the SNS-login extra
										// key. Any other value sends no extra.
										if("1".equals(sns)){
											id = 3;
										}
										startCallBackActivity(activity,id);
									}
								});
							}else{
								// A non-200 status only closes the current activity; preferences
								// and fields keep their previous values.
								BsmoLogUtil.d("BushimoSDK", "statusCode="+responseCode);
								if(BsmoHelpers.getCurrentActivity()!=null){
									BsmoHelpers.getCurrentActivity().finish();
								}
							}
						}
					});
		} else {
			// 何故かAccessTokenが取れなかったので失敗している可能性
			startCallBackActivity(activity,null);
		}
	}

	/**
	 * Twitterコールバック処理
	 *
	 * @param uri TwitterコールバックのURI
	 */
	@SuppressWarnings("deprecation")
	public void twitterCallback(Uri uri ,final BsmoBaseActivity activity) {

		// Captured before the new activity starts so that the activity current on entry is the one
		// finished afterwards.
		Activity currentA = BsmoHelpers.getCurrentActivity();
		// 各ネイティブActivityに飛ぶ直前に消す
		needDashboardAppTop = false;
		needDashboardLogin = false;
		
		// The whole callback URI, query included, is passed as the "url" extra.
		// FLAG_ACTIVITY_NEW_TASK is set because the intent is built on the application context.
		Intent intent = new Intent(activity.getApplicationContext(), BsmoWebActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url" , uri.toString());
		activity.startActivity(intent);
		if (currentA != null){
			currentA.finish();
		}
	}

	/**
	 * A null id adds no extra; 3 goes under the SNS-login key; any other id goes under the
	 * event-notify key.
	 */
	private void startCallBackActivity(Activity activity,Integer id){
		
		Class<?> mainActivityClass = null;
		try {
			// The target class name comes from the bsmo_callback_activity string resource. If no
			// such class exists, the error is logged and the method returns without starting
			// anything.
			mainActivityClass = Class.forName(activity.getString(Bushimo.getSharedInstance().getResourceId(0,"string","bsmo_callback_activity")));
		} catch (ClassNotFoundException e) {
			BsmoLogUtil.e("busihmoSDK" , "ClassNotFoundException:"+activity.getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_callback_activity")));
		}

		// Nothing is reset or finished when the class lookup failed.
		if (mainActivityClass != null) {
			// 遷移元のActivityを破棄

			Activity currentA = BsmoHelpers.getCurrentActivity();
			
			Context applicationContext = activity.getApplicationContext();
			Intent	callbackIntent = new Intent(applicationContext , mainActivityClass);
			if(id!=null){
				if(id==3){
					callbackIntent.putExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", id);
				}else{
					callbackIntent.putExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", id);
				}
			}
			// Needed because the intent is built on the application context rather than an
			// activity.
			callbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 各ネイティブActivityに飛ぶ直前に消す
			needDashboardAppTop = false;
			needDashboardLogin = false;
			activity.startActivity(callbackIntent);
			if (currentA != null){
				currentA.finish();
			}

		}
	}

	/**
	 * アクセストークン情報の削除
	 */
	public void removeUserInfo() {
		// プリファレンス初期化
		SharedPreferences sp = BsmoHelpers.getSharedPreferencesPrivate();
		// Only the token, user ID and nickname are removed. loginType, the install key and the
		// app-use option stay in preferences.
		SharedPreferences.Editor editor = sp.edit();

		editor.remove("access_token");
		editor.remove("userId");
		editor.remove("nickname");

		editor.commit();

		// The cached fields are cleared together with the preferences, so isAuthorized becomes
		// false at once.
		mAccessToken = null;
		mCurrentUser = null;

		// クッキーも消す
		removeCookie();

		BsmoLogUtil.d("BushimoSDK", "removeUserInfo");

	}

	/**
	 * クッキーの削除
	 */
	@SuppressWarnings("deprecation")
	public void removeCookie() {
		// On older platform versions, CookieSyncManager must exist before CookieManager is used.
		// All WebView cookies are removed, not only this SDK's.
		CookieSyncManager.createInstance(BsmoHelpers.getCurrentActivity());
		CookieManager manager = CookieManager.getInstance();
		manager.removeAllCookie();
	}

	/**
	 * アクセストークンを取得
	 *
	 * @return アクセストークン
	 */
	public String getAccessToken() {
		// Null when logged out; otherwise the value last loaded by authorization or stored by
		// oauthCallback.
		return mAccessToken; // ローカル保存したアクセストークン
	}

	/**
	 * コンシューマキーを取得
	 *
	 * @return コンシューマキー
	 */
	public String getConsumerKey() {
		// Null until initialize has run.
		return mConsumerkey; // リソースから取得したコンシューマキー
	}
	
	/**
	 * 認証中のユーザー情報
	 *
	 * @return ユーザー情報
	 */
	public BsmoUser getCurrentUser() {
		return mCurrentUser;
	}
	
	/**
	 * ユーザーの種類を返す
	 *
	 * @return ログイン情報
	 */
	public String getLoginType() {
		// Null until authorization has run at least once; "login" when nothing was stored.
		return mLoginType;
	}

	/**
	 * 課金対応かを返す
	 *
	 * @return 課金対応か
	 */
	public Boolean isSupportedBilling() {
		// May return null if setSupportedBilling was never called, so unboxing it directly can
		// throw NullPointerException.
		return mSupportedBilling;
	}
	/**
	 * isSupportedBillingの指定
	 *
	 */
	public void setSupportedBilling(boolean set) {
		mSupportedBilling = set;
	}

	/**
	 * SDKによる起動かを返す
	 *
	 * @return SDKによる起動か
	 */
	public boolean isSDK() {
		return mIsSDK;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// setter
	// //////////////////////////////////////////////////////////////////////////

	public void setCurrentUser(BsmoUser user){
		mCurrentUser = user;
	}
	
	
	// ///////////////////////////////////////////////////////////////////////////
	// API用関数
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * InstallKeyを取得
	 *
	 * @return InstallKey
	 */
	public String getInstallKey() {
		SharedPreferences sp = BsmoHelpers.getSharedPreferencesPrivate();
		// Read straight from preferences on each call; null if nothing was ever stored.
		return sp.getString("PREF_INSTALL_KEY", null);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Native設定
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * ネイティブ設定かの確認
	 *
	 * @return ネイティブ設定か
	 */
	public boolean isUseNativeActivity() {
		return BsmoHelpers.isUseNativeActivity;
	}

	/**
	 * ResouceIdの取得
	 *
	 * @param resId 取得リソース
	 * @param resType リソースのタイプ(id , layout , string)
	 * @param paramName リソース名
	 * @return リソースID
	 */
	public int getResourceId(int resId, String resType , String paramName) {
		// Uses the current activity as the context, so it needs one to be set.
		return getResourceId(BsmoHelpers.getCurrentActivity() , resId ,resType, paramName);
	}

	/**
	 * ResouceIdの取得
	 *
	 * @param context コンテキスト
	 * @param resId 取得リソース
	 * @param resType リソースのタイプ(id , layout , string)
	 * @param paramName リソース名
	 * @return リソースID
	 */
	public int getResourceId(Context context , int resId , String resType, String paramName) {
		BsmoLogUtil.d("getResourceId" , BsmoHelpers.getCurrentActivity().getPackageName() + "." + resType + "." + paramName );
		// The name is looked up in the current activity's package, whatever context is passed.
		// getIdentifier returns 0 for an unknown name, and the getString calls elsewhere then
		// throw Resources.NotFoundException.
		return context.getResources().getIdentifier(paramName, resType, BsmoHelpers.getCurrentActivity().getPackageName());
	}

	/**
	 * アプリ利用オプションの設定
	 *
	 * @param appUseOption 設定オプション
	 * @return 設定結果
	 */
	public boolean setAppUseOption(String appUseOption) {
		boolean result = false;
		// Null or empty input returns false without writing; otherwise the result is whether
		// commit succeeded.
		if(appUseOption!=null&&appUseOption.length()>0){
			SharedPreferences sp = BsmoHelpers.getSharedPreferencesPrivate();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("PREF_APPLI_OPTION_KEY", appUseOption);
			result = editor.commit();
		}

		return result ;

	}

	// /////////////////////////////////////////////////////////////////////////
	// bsmoContactAppObjectの設定
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * contactAppのパラメーター
	 */
	public BsmoContactAppObject contactAppParam;

	/**
	 * contactAppのパラメーター設定受け口
	 *
	 * @param contactAppParam
	 */
	public void setContactAppParam(BsmoContactAppObject contactAppParam) {
		this.contactAppParam = contactAppParam;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ダッシュボード用
	// /////////////////////////////////////////////////////////////////////////

	public boolean needDashboardAppTop = false;
	/**
	 * Both dashboard flags are public and default to false. twitterCallback and
	 * startCallBackActivity reset them to false just before launching their target activity.
	 */
	public boolean needDashboardLogin = false;
}
