package com.tallerex.bushimo.sdk.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tallerex.bushimo.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.bushimo.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.bushimo.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.bushimo.sdk.android.api.BsmoUser;
import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class BsmoWebActivity extends BsmoBaseActivity {
	/**
	 * Layout resource id, chosen in onCreate by whether Bushimo reports isSDK.
	 */
	public int                layout;
	public String             mUrl;
	/**
	 * Only written, by setAction and goAction.
	 */
	public String             mAction;
	/**
	 * When true, updateButtons hides the close button in the SDK layout. onCreate forces it to
	 * true when the login type is "requiredLogin", whatever the intent extra said.
	 */
	public boolean            mCantClose;
	public static final String ACTION_MYPAGE = "mypage" ;
	public static final String ACTION_AVATAR = "avatar" ;
	public static final String ACTION_GAME = "game" ;
	public static final String ACTION_INFO = "info" ;
	public static final String ACTION_SETTING = "setting" ;
	public static final String ACTION_FAQ = "faq" ;
	public static final String ACTION_STORE = "store" ;
	// 회원상세 이미지 업로드에 사용하는 변수
	private Uri mImageUri = null;

	/**
	 * If a client is already assigned when onCreate runs, that client is kept. Otherwise onCreate
	 * installs an anonymous DefaultWebViewClient that resends form POSTs without asking.
	 */
	public DefaultWebViewClient mClient;
	/**
	 * Gates onClickMyPage and onClickGame. updateButtons recomputes it from the intent and the
	 * authorization state on every call, so a true set by a logout branch lasts only until the
	 * next go().
	 */
	boolean                     mIsButtonDisable = false;
	/**
	 * Set only on user-initiated exits (close button, back with no history, an unrecognised
	 * callback URL in SDK mode). onDestroy posts "dashboardClosed" only when it is set.
	 */
	boolean mDashboardClosed = false;
	/**
	 * The WebView's own user agent, captured before onCreate replaces it. It is restored for pages
	 * where BsmoHelpers.isFacebookUrl matches.
	 */
	String mUserAgentDefault = null;

	/**
	 * Hides the progress bar when a page finishes or fails. It sends every navigation to
	 * overrideUrlLoading, which always returns true, so the WebView never follows a link by itself
	 * and every load is an explicit loadUrl.
	 */
	public class DefaultWebViewClient extends WebViewClient
	{
		/**
		 * Looked up by onCreate and may be null if the layout lacks it, so every use checks for
		 * null first.
		 */
		public ProgressBar progressbar;

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressbar != null)
				progressbar.setVisibility(View.GONE);

			return;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return overrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			BsmoLogUtil.d("BushimoSDK webview error", String.format("%d %s %s", errorCode, description, failingUrl));
			// A load error shows the generic open-page alert; the failed page is left as the
			// WebView rendered it.
			BsmoHelpers.alert(null, BsmoWebActivity.this.getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_open_page")));
			if (progressbar != null)
				progressbar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedHttpAuthRequest (WebView view,HttpAuthHandler handler,String host,String realm) {
			// HTTP authentication challenges are always refused, so protected pages fail instead
			// of prompting for credentials.
			handler.cancel();
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this
        // comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		if (Bushimo.getSharedInstance().isSDK()) {
			this.layout = Bushimo.getSharedInstance().getResourceId(0, "layout", "bsmo_webview");
		} else {
			this.layout = Bushimo.getSharedInstance().getResourceId(0, "layout", "bsmo_pf_webview");
		}
		setContentView(layout);

		WebView webview = (WebView) this.findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"));
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Must be read before the override below, or the original agent could never be restored.
		mUserAgentDefault = webview.getSettings().getUserAgentString();
		BsmoLogUtil.d("mUserAgentDefault = " + mUserAgentDefault);
		BsmoLogUtil.d("webview.getSettings().getUserAgentString() = " + webview.getSettings().getUserAgentString());
		// This custom agent is the default for every load. Only the site-page branch of
		// overrideUrlLoading switches it, and it stays a WebView-wide setting until switched
		// again.
		webview.getSettings().setUserAgentString("Bushimo Dashboard Android");

		webview.setWebChromeClient(new WebChromeClient());

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// These two setters exist only from API 16, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		if (mClient == null) {
			mClient = new DefaultWebViewClient() {
				@Override
				public void onFormResubmission(WebView view, Message dontResend, Message resend) {
	                    // Resending immediately makes back-navigation onto a POSTed page re-submit
	                    // silently instead of stalling.
	                    resend.sendToTarget();
					}
			};
		}

		// Assigned on every onCreate, including for a client set up beforehand.
		mClient.progressbar = (ProgressBar) this.findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "progressbar"));

		webview.setWebViewClient(mClient);

		// The intent's "url" and "cantClose" extras are read only when mUrl is still null. A URL
		// preset through goAction therefore also skips the cantClose extra.
		if (mUrl == null) {
			mUrl = getIntent().getStringExtra("url");
			mCantClose = getIntent().getBooleanExtra("cantClose", false);
		}
		int sns = getIntent().getIntExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", 0);
		// A value of 3 replaces whatever URL was chosen with the SNS login action URL.
		if(sns == 3) {
			mUrl = BsmoDashboard.action2Url(BsmoDashboard.ACTION_SNS_LOGIN);
		}

		if ("requiredLogin".equals(Bushimo.getSharedInstance().getLoginType())) {
			mCantClose = true;
		}

		// The toolbar state is settled before the first load, and the start URL goes through the
		// same routing as any link.
		updateButtons();
		overrideUrlLoading(webview, mUrl);

		final View maskView = findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "maskForWebview"));
		maskView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ~ don't pass event to webview...
				return true;
			}
		});

	}

	/**
	 * Reads intent extras on every call; go() calls it again before each navigation. The three
	 * extras control separate views: bsmo_btn_close, bsmoBtnClose and toolBar.
	 */
	protected void updateButtons() {
		if (Bushimo.getSharedInstance().isSDK()) {
			int v = (mCantClose) ? View.GONE : View.VISIBLE;
			findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "bsmo_btn_close")).setVisibility(v);
		}

		if (getIntent().getBooleanExtra("isSetCloseButton", false)) {
			findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "bsmoBtnClose")).setVisibility(View.VISIBLE);
		}

		if (getIntent().getBooleanExtra("isCloseToolBar", false)) {
			findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "toolBar")).setVisibility(View.GONE);
		}

		// For example, "isDisableButton" is false but the user is not authorized: this gives true,
		// so the toolbar icons switch to their disabled images.
		mIsButtonDisable = 
			getIntent().getBooleanExtra("isDisableButton", false) ||
			(! Bushimo.getSharedInstance().isAuthorized());
		if (mIsButtonDisable) {
			disableButton();
		}
	}

	/**
	 * Only swaps the icons. The clicks themselves are blocked by the mIsButtonDisable checks in
	 * the click handlers.
	 */
	private void disableButton() {
		ImageButton btn;
		btn = (ImageButton) findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "btnTbMypage"));
		btn.setImageDrawable( getResources().getDrawable(Bushimo.getSharedInstance().getResourceId(0, "drawable", "bsmo_tb_btn_mypage_disable")) );
		btn = (ImageButton) findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "btnTbGame"));
		btn.setImageDrawable( getResources().getDrawable(Bushimo.getSharedInstance().getResourceId(0, "drawable", "bsmo_tb_btn_game_disable")) );
	}

	/**
	 * isSupportedBilling is a tri-state Boolean. TRUE gives header bsmobilling "1", FALSE gives
	 * "0", and null leaves the map empty so the server gets no billing hint.
	 */
	private HashMap<String, String> createBillingHttpHeader() {

		HashMap<String, String> header = new HashMap<String, String>();
		
		Boolean isSupportBilling = Bushimo.getSharedInstance().isSupportedBilling();
		
		if ( isSupportBilling != null ) {
			String vSupportedBilling = (isSupportBilling.booleanValue()) ? "1" : "0";
			header.put("bsmobilling", vSupportedBilling);
			BsmoLogUtil.d("BushimoSDK", String.format("**Android Billing=%s", vSupportedBilling));
		} else {
			BsmoLogUtil.d("BushimoSDK", String.format("**Android Billing= 1/0"));
		}
		
		return header;
	}
	
	/**
	 * The access token is added only when present. Device info joins model and API level, e.g.
	 * model "X" on SDK 30 gives "X, 30".
	 */
	private HashMap<String, String> createDashBoardHttpHeader()
	{
		HashMap<String, String> header = new HashMap<String, String>();
		
		String token = Bushimo.getSharedInstance().getAccessToken();
		if (token != null) header.put("accesstoken", token);
		header.put("bsmodashboard", "1");
		header.put("consumerkey", Bushimo.getSharedInstance().getConsumerKey());
		
		if (Build.MODEL != null) {
			String deviceInfo = Build.MODEL + ", " + Build.VERSION.SDK_INT;
			header.put("bsmodeviceinfo", deviceInfo);
		}
		
		// SDKのバージョン情報などをHTTPヘッダーに情報を設定する
		header.put("sdkversion", BsmoInternalConstant.SDK_VERSION);
		header.put("enablesnslogin", "1");
		header.put("enablesnsloginfacebook", "1");
		
		return header;
	}

	/**
	 * Each value comes from Bushimo's contactAppParam or the device, is skipped when null, and is
	 * URL-encoded before use as a header value. Question types must be non-empty: a list ["a","b"]
	 * is first joined to "a,b" and then encoded.
	 */
	private HashMap<String, String> createContactAppHttpHeader() {
		HashMap<String, String> header = new HashMap<String, String>();
		
		String gameId;
		// Resolves the string through BsmoHelpers.getCurrentActivity() rather than this activity.
		if (BsmoHelpers.getCurrentActivity().getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_app_id")) != null) {
			gameId = BsmoHelpers.getCurrentActivity().getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_app_id"));
			gameId = BsmoHelpers.urlEncode(gameId);
			header.put("bsmogameid", gameId);
		}

		String gameUid;
		if (Bushimo.getSharedInstance().contactAppParam.gameUid != null) {
			gameUid = Bushimo.getSharedInstance().contactAppParam.gameUid;
			gameUid = BsmoHelpers.urlEncode(gameUid);
			header.put("bsmogameuid", gameUid);
		}

		String nickname;
		if (Bushimo.getSharedInstance().contactAppParam.nickname != null) {
			nickname = Bushimo.getSharedInstance().contactAppParam.nickname;
			nickname = BsmoHelpers.urlEncode(nickname);
			header.put("bsmonickname", nickname);
		}

		String questionType;
		if (Bushimo.getSharedInstance().contactAppParam.questionType != null &&
				Bushimo.getSharedInstance().contactAppParam.questionType.size() != 0) {
			questionType = BsmoHelpers.changeArrayToText(Bushimo.getSharedInstance().contactAppParam.questionType, ",");
			questionType = BsmoHelpers.urlEncode(questionType);
			header.put("bsmoquestiontypes", questionType);
		}

		String gameVersion;
		if (Bushimo.getSharedInstance().contactAppParam.gameVersion != null) {
			gameVersion = Bushimo.getSharedInstance().contactAppParam.gameVersion;
			gameVersion = BsmoHelpers.urlEncode(gameVersion);
			header.put("bsmogameversion", gameVersion);
		}

		String osVersion;
		if (BsmoHelpers.getOSVersion() != null) {
			osVersion = BsmoHelpers.urlEncode(BsmoHelpers.getOSVersion());
			header.put("osversion", osVersion);
		}

		String deviceName;
		if (BsmoHelpers.getDeviceName() != null) {
			deviceName = BsmoHelpers.urlEncode(BsmoHelpers.getDeviceName());
			header.put("devicename", deviceName);
		}

		return header;
	}

	/**
	 * Branch order matters. Schemes are tested first (mailto, tel, market, file, app, the callback
	 * scheme); then site URLs containing /m/dashboard/; then any other site URL; anything else
	 * opens in an outside app. Always returns true.
	 */
	private boolean overrideUrlLoading(WebView view, String url) {
		BsmoLogUtil.d("BushimoSDK", "webview load = " + url);
		// Built fresh on each call, so loads that add nothing to it send no extra headers.
		HashMap<String, String> header = new HashMap<String, String>();
		if (url.startsWith("mailto:")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			startActivity(intent);
		} else if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(intent);
		} else if (url.startsWith("market://")) {
			final Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (url.startsWith("file://")) {
			if (url.startsWith("file:///m/dashboard/")) {
				header.putAll(createBillingHttpHeader());
				header.putAll(createDashBoardHttpHeader());

				StringBuffer sb = new StringBuffer();
				sb.append("https://");
				sb.append("www.bushimo.jp");
				sb.append(url.replaceFirst("file://", ""));
				String replaceUrl = sb.toString();
				BsmoLogUtil.d("BushimoSDK replaced url", replaceUrl);

				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				view.loadUrl(replaceUrl, header);
			} else if (url.startsWith("file:///m/")) {
				StringBuffer sb = new StringBuffer();
				sb.append("http://");
				sb.append("www.bushimo.jp");
				sb.append(url.replaceFirst("file://", ""));
				String replaceUrl = sb.toString();
				BsmoLogUtil.d("BushimoSDK replaced url", replaceUrl);

				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);
				view.loadUrl(replaceUrl, header);
			} else {
				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				view.loadUrl(url, header);
			}
		} else if (url.startsWith("app://")) {
			if (url.startsWith("app://image")) {
				// アプリ内からの画像アップロード処理なので、アップロードを実行するかユーザーに聞く
				showImageUploadDialog(url);
			} else {
				shouldOverrideUrlLoadingApp(view, url);
			}
		} else if (url.startsWith(getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_callback_scheme")) + "://")) {
			String uriPrefix =
				getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_callback_scheme")) +
				"://";

			if (url.startsWith(uriPrefix + "callback")) {
				// OAuth callbacks are handed to Bushimo together with this activity; nothing is
				// loaded here.
				Bushimo.getSharedInstance().oauthCallback(Uri.parse(url), this);
			} else if (url.startsWith(uriPrefix + "?done=")) {
				header.putAll(createBillingHttpHeader());
                header.putAll(createDashBoardHttpHeader());

				StringBuffer sb = new StringBuffer();
				sb.append("https://");
				sb.append("www.bushimo.jp");
				sb.append(url.replaceFirst(Pattern.quote(uriPrefix + "?done="), ""));
				BsmoLogUtil.d("BushimoSDK replaced url", sb.toString());

				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				view.loadUrl(sb.toString(), header);
			} else {
				// Any other callback-scheme URL closes the screen in SDK mode. Otherwise it is
				// swallowed and nothing loads.
				if (Bushimo.getSharedInstance().isSDK()) {
					mDashboardClosed = true;
					finish();
				}
			}
		} else if (url.indexOf("/m/dashboard/") >= 0 && BsmoHelpers.isBushimoSite(url)) {
			// The server reports a rejected token. The invalid page is never loaded; instead the
			// session is cleared and the login action is opened on the current activity.
			if (url.indexOf("/m/dashboard/invalid.htm") >= 0) {
				BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_invalid_accesstoken")));
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), BsmoDashboard.ACTION_LOGIN, false);
			} else {
				header.putAll(createBillingHttpHeader());
				header.putAll(createDashBoardHttpHeader());
				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				view.loadUrl(url, header);
			}
		} else if ( BsmoHelpers.isBushimoSite(url) ) {
			WebView webview = (WebView) this.findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"));
			if (BsmoHelpers.isFacebookUrl(url)) {
				webview.getSettings().setUserAgentString(mUserAgentDefault);
				BsmoLogUtil.d("mUserAgentDefault = " + mUserAgentDefault);
				BsmoLogUtil.d("webview.getSettings().getUserAgentString() = " + webview.getSettings().getUserAgentString());
			} else {
				webview.getSettings().setUserAgentString("Bushimo Dashboard Android");
			}

			// Only when authorized: the local session is cleared first and then the server logout
			// page is loaded. Unauthorized visits fall through to the generic load at the end.
			if (url.indexOf("/m/login/logout.htm") >= 0 && Bushimo.getSharedInstance().isAuthorized()) {
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				view.loadUrl(url);

			} else if (url.endsWith("/m/login/") || url.endsWith("/m/login/index.htm")) {
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), BsmoDashboard.ACTION_LOGIN, false);
			} else if (url.endsWith("/m/withdrawal/complete.htm")) { // 退会画面
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				view.loadUrl(url);
			} else if (url.endsWith("/m/myprofile/complete.htm")) { // マイプロフィール（基本情報）画面
				// The profile refresh runs asynchronously, in parallel with the page load below.
				updateProfile();
				if (mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				view.loadUrl(url);
			} else if (url.indexOf("/m/login/index2.htm") >= 0) {
				header.putAll(createBillingHttpHeader());
				header.putAll(createDashBoardHttpHeader());

				// Sent with headers; unlike most branches, it does not show the progress bar.
				view.loadUrl(url, header);
			} else if (url.indexOf("/m/contact_app/") >= 0) {
				header.putAll(createDashBoardHttpHeader());
				header.putAll(createContactAppHttpHeader());
				// アクセストークンはログに出さない
				HashMap<String, String> logHeader = new HashMap<String, String>(header);
				logHeader.remove("accesstoken");
				BsmoLogUtil.d("contact_app", "contact_app.header=" + logHeader);

				view.loadUrl(url, header);
			} else {
				// Only the key's presence counts; "?newwindow=0" still opens an outside browser.
				boolean newwindow = BsmoHelpers.parseUrlParams(url).containsKey("newwindow");

				if (newwindow)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}else{
					if (mClient.progressbar != null) {
						// Nested inside the null check, so the alert appears only when a progress
						// bar exists. It repeats on every generic load made while the intent
						// carries the extra.
						if (getIntent().getBooleanExtra("alert_access_token", false)) {
							BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_invalid_accesstoken")));
						}
						mClient.progressbar.setVisibility(View.VISIBLE);
					}

					view.loadUrl(url);
				}
			}
		} else {
			// URLs that match no case above, including off-site http links, are handed to whatever
			// app handles ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}

		return true;
	}

	public void onClickBack(View view) {
		// With "isDisableButton" set, back closes the screen even when history exists.
		if (getIntent().getBooleanExtra("isDisableButton", false)){
			finish();
		}else{
			WebView webview = (WebView) this.findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"));
			webview.goBack();
		}
	}

	public void onClickReload(View view) {
		WebView webview = (WebView) this.findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"));
		// false clears only the in-memory cache; disk cache files are kept.
		webview.clearCache(false);
		webview.reload();
		if (mClient.progressbar != null)
			mClient.progressbar.setVisibility(View.VISIBLE);
	}

	public void onClickMyPage(View view) {
		if (mIsButtonDisable) return;

		mUrl = BsmoDashboard.action2Url(BsmoDashboard.ACTION_MYPAGE);
		if (mClient.progressbar != null)
			mClient.progressbar.setVisibility(View.VISIBLE);
		// Goes through go() so updateButtons reruns before the load.
		go(mUrl);
	}

	public void onClickGame(View view) {
		if (mIsButtonDisable) return;

		mUrl = BsmoDashboard.action2Url(BsmoDashboard.ACTION_GAME);
		if (mClient.progressbar != null)
			mClient.progressbar.setVisibility(View.VISIBLE);
		go(mUrl);
	}

	/**
	 * お問い合わせボタンをクリックしたときの処理
	 */
	public void onClickContactApp(View view) {
		// Routed through overrideUrlLoading so it reaches the contact_app branch and gets the
		// dashboard and contact headers.
		WebView webview = (WebView) this.findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"));
		// お問い合わせURLへ遷移させる
		overrideUrlLoading(webview, "https://www.bushimo.jp/m/contact_app/input.htm");
	}

	public void go(String url) {
		mUrl = url;
		WebView webview = (WebView)findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"));
		updateButtons();
		// mUrl is updated before updateButtons, and the URL takes the full routing path.
		overrideUrlLoading(webview, url);
	}

	public void onClickResume(View view) {
		mDashboardClosed = true;
		finish();
	}

	protected void shouldOverrideUrlLoadingApp(WebView view, String url) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BsmoLogUtil.d("BushimoSDK Event", "onActivityResult");
		BsmoLogUtil.d("BushimoSDK DEBUG", "requestCode=" + requestCode + ",resultCode=" + resultCode);

		// 11: ギャラリーから選択, 22: カメラで撮影
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				if(mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				Uri imgPath = data.getData();
				if (imgPath == null) {
					BsmoLogUtil.d("BushimoSDK DEBUG", "imgPath is null...");
					BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
				} else {
					uploadImg(imgPath);
				}
			}
		} else if (requestCode == 22) {
			if (resultCode == RESULT_OK) {
				if(mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.VISIBLE);

				// mImageUri is lost if this activity was recreated while the camera app was in
				// front. The "camera_uri" copy written to private preferences before launch
				// restores it.
				if (mImageUri == null) {
					SharedPreferences privPrefs = BsmoHelpers.getSharedPreferencesPrivate();
					String cameraUri = privPrefs.getString("camera_uri", null);
					if (cameraUri == null) {
						BsmoLogUtil.d("BushimoSDK DEBUG", "imgPath is null...");
						BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
						return;
					} else {
						mImageUri = Uri.parse(cameraUri);
					}
				}
				BsmoLogUtil.d("BushimoSDK selected image", mImageUri.getPath());

				uploadImg(mImageUri);
			}
		}
	}

	/**
	 * 画像アップロードの選択ダイアログを表示する
	 * @param aRequestUrl アプリ内からの画像アップロードのリクエストURL
	 */
	protected void showImageUploadDialog(String aRequestUrl) {
		// アップロードかどうか確認ダイアログを作成
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// ダイアログのタイトルを設定
		alertDialogBuilder.setTitle(getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_title_image_upload")));

		// ダイアログの選択項目
		final CharSequence[] selectItems = {
				getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_btn_take_picture")),
				getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_btn_select_gallery")),
				getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_btn_cancel"))
			};
		// The which index follows selectItems order: 0 camera, 1 gallery, 2 cancel.
		alertDialogBuilder.setItems(selectItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.gc();
				switch (which) {
					case 0: // カメラを起動
						// The camera writes to external media, so it is not launched without
						// mounted storage.
						if (! BsmoHelpers.isMountedSD()) {
							BsmoHelpers.toast(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_not_mounted_sd"));
							break;
						}
						// Saved before launching, so the upload parameters survive until
						// onActivityResult.
						saveURLParams(aRequestUrl);

						// カメラ起動
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, "tmp.jpg");
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						// Inserting creates an empty MediaStore entry that the camera fills
						// through EXTRA_OUTPUT. commit() writes its URI synchronously before the
						// camera starts.
						mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						Intent cameraIntent = new Intent();
						cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

						SharedPreferences privPrefs = BsmoHelpers.getSharedPreferencesPrivate();
						SharedPreferences.Editor prefsEditor = privPrefs.edit();
						prefsEditor.putString("camera_uri", mImageUri.toString());
						prefsEditor.commit();

						startActivityForResult(cameraIntent, 22);
						break;

					case 1: // ギャラリーを起動
						saveURLParams(aRequestUrl);

						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						// This replaces the ACTION_PICK given to the constructor, so the effective
						// action is GET_CONTENT.
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);

						startActivityForResult(intent, 11);
						break;

					case 2: // キャンセル
						dialog.cancel();
						break;
					}
			}
		});

		// ダイアログを作成して表示
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * 画像をアップロードする際に必要となるパラメータを保存する
	 * @param aRequestUrl 画像をアップロードする際のパラメータが含まれたURL
	 */
	private void saveURLParams(String aRequestUrl) {
		// URLからパラメータを取り出す
		int startidx = "app://image".length();
		String query = aRequestUrl.substring(startidx);

		SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putString("bsmo_img_upload_params", query);
		prefsEd.commit();
	}

	/**
	 * 選択された画像をアップロードする
	 */
	protected void uploadImg(Uri aImgPath) {
		// "userId" must exist in private preferences, though it is only checked, not sent.
		String memberId = BsmoHelpers.getSharedPreferencesPrivate().getString("userId", null);
		if (aImgPath == null || (aImgPath.toString().length() == 0) || memberId == null) {
			BsmoLogUtil.d("BushimoSDK DEBUG", "uploadImg failed. Required parameter was gone!");
			BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
			if(mClient.progressbar != null)
				mClient.progressbar.setVisibility(View.INVISIBLE);
			return;
		}

   		String[] projection = { MediaStore.Images.Media.DATA };
   		// managedQuery ties the cursor to the activity's lifecycle. The DATA column supplies a
   		// filesystem path that makeBitmap can open directly.
   		Cursor cursor = managedQuery(aImgPath, projection, null, null, null);
   		if (cursor == null) {
   			BsmoLogUtil.d("BushimoSDK DEBUG", "Image cursor is null...");
	        BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
	        // プログレスバーを非表示にする
	   		if(mClient.progressbar != null)
	   			mClient.progressbar.setVisibility(View.INVISIBLE);
   		} else {
   			int colIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
   			cursor.moveToFirst();
   			String imgPath = cursor.getString(colIdx);
	        BsmoLogUtil.d("BushimoSDK TL uploadImg", "imgPath="+imgPath);

	        // Returns the original path for images within 800px, a new cached path for larger
	        // ones, and null if saving failed.
	        String upImgPath = makeBitmap(imgPath);
	        if (upImgPath == null) {
	  			BsmoLogUtil.d("BushimoSDK DEBUG", "uploadImg failed. makeBitmap() was failed.");
	  			BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
	  			// プログレスバーを非表示にする
	  			if(mClient.progressbar != null)
	  				mClient.progressbar.setVisibility(View.INVISIBLE);
	        } else {
	        	sendImg(upImgPath);
	        }
   		}
	}

	/**
	 * リサイズした画像を、保存したパラメータとアクセストークンを付けてアップロードし、ページを更新する
	 * @param upImgPath アップロードする画像のパス
	 */
	private void sendImg(String upImgPath) {
		// Parameters saved by saveURLParams are combined with the stored token and consumer key.
		// An empty saved string is parsed when nothing was saved.
		SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
		HashMap<String, String> params = BsmoHelpers.parseUrlParams(prefs.getString("bsmo_img_upload_params", ""));
		params.put("accessToken", prefs.getString("access_token", null));
		params.put("consumerKey", getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key")));
		BsmoOnRequestResultListener<HashMap<String, String>> listener = new BsmoOnRequestResultListener<HashMap<String, String>>() {
			@Override
			public void onError(int errorCode, int statusCode) {
				BsmoLogUtil.d("BushimoSDK", "uploadImg onError " + errorCode + "," + statusCode);
				BsmoHelpers.alert(null, getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
				if(mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onResponse(int statusCode, HashMap<String, String> aResponse) {
				if(mClient.progressbar != null)
					mClient.progressbar.setVisibility(View.INVISIBLE);
				((WebView) findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"))).reload();
			}
		};
		try {
			// NO_WRAP keeps the Base64 value on one line. A read failure is reported as
			// ERROR_CONNECTION with status 0, so it takes the same alert path as a network error.
			params.put("image", Base64.encodeToString(BsmoHelpers.readBytes(new FileInputStream(upImgPath)), Base64.NO_WRAP));
		} catch (IOException e) {
			listener.onError(BsmoRequestDownloader.ERROR_CONNECTION, 0);
			return;
		}
		new BsmoRequestDownloader().startRequestResponseItem("rest/wapi/image/", params, "entry", listener);
	}

	/**
	 * リサイズ画像を作成する
	 * 800pxを超える画像は、長い辺が800pxになるように回転・縮小して保存する
	 * @param imgPath original image path
	 * @return resized image path
	 */
	@SuppressWarnings("deprecation")
	private String makeBitmap(String imgPath) {
	    // Trace for 3000x2000: the bounds-only decode reads the size without pixels; it exceeds
	    // 800, so it is decoded at half size to 1500x1000, rotated, then scaled so the long side
	    // is 800, giving 800x533 by integer division. A 900x600 image halves to 450x300 and is
	    // then scaled to 800x533.
	    System.gc();

		BitmapFactory.Options options = new BitmapFactory.Options();
		int MAX_PIXEL_SIZE = 800;

		// First decode width and height
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		if (options.outHeight > MAX_PIXEL_SIZE || options.outWidth > MAX_PIXEL_SIZE) {
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = 2;
			options.inPurgeable = true;
			options2.inPurgeable = true;

			// decode bitmap
			Bitmap img = BitmapFactory.decodeFile(imgPath, options2);
			BsmoLogUtil.d("BushimoSDK", "img width=" + img.getWidth() + " height=" + img.getHeight());

			// Rotate bitmap
			int degree = BsmoHelpers.getRotateDegree(imgPath);
			Matrix mat = new Matrix();
			mat.postRotate(degree);
			// Rotation comes before resizing so the orientation test sees rotated sizes. A
			// 1500x1000 decode rotated 90 degrees becomes 1000x1500 and takes the portrait branch,
			// giving 533x800.
			img = Bitmap.createBitmap(img, 0, 0, options2.outWidth, options2.outHeight, mat, true);

			// resize bitmap
			if (img.getHeight() > img.getWidth()) {
				// Multiplying before dividing keeps precision in integer arithmetic: 1000*800/1500
				// is 533, while 1000/1500*800 would be 0.
				img = Bitmap.createScaledBitmap(img, img.getWidth() * MAX_PIXEL_SIZE / img.getHeight(),
						MAX_PIXEL_SIZE, true);
			} else {
				img = Bitmap.createScaledBitmap(img, MAX_PIXEL_SIZE, img.getHeight() * MAX_PIXEL_SIZE / img.getWidth(),
						true);
			}

			// make dir
			String dirPath = BsmoHelpers.getResizeImgCacheFilePath();
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// and save image
			try {
			// The name is appended directly, so the helper's path must end with a separator. Each
			// upload overwrites the same tmp.jpg.
			String fullPath = dirPath + "tmp.jpg";
			FileOutputStream fos = new FileOutputStream(
					new File(fullPath));
			img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			imgPath = fullPath;
			} catch (Exception e) {
				BsmoLogUtil.e("BsmoWebActivity::makeBitmap", e.toString());
				imgPath = null;
			}

		}

		return imgPath;
	}

	public void setAction(String action) {
		mAction = action;
	}

	/**
	 * Only stores the URL. The load happens later, when onCreate sees mUrl is non-null or when
	 * go() is called.
	 */
	public void goAction(String action) {
		setAction(action);
		mUrl = BsmoDashboard.action2Url(action);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns true for the back key, so the system's default back handling never runs.
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			WebView webview = (WebView) this.findViewById(Bushimo.getSharedInstance().getResourceId(0, "id", "webview"));
			if (webview.canGoBack()) {
				// Through onClickBack, so the "isDisableButton" rule applies here too.
				onClickBack(null);
			} else {
				mDashboardClosed = true;
				finish();
			}
		} else {
			r = super.onKeyDown(keyCode, event);
		}

		return r;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	private void updateProfile() {
		// Uses the token stored in private preferences, whereas the request headers use
		// Bushimo.getAccessToken().
		String token = BsmoHelpers.getSharedPreferencesPrivate().getString("access_token", null);
		if (token == null) {
			return;
 	   }

		HashMap<String, String> hashParams = new HashMap<String, String>();
		 hashParams.put("accessToken", token);
		 hashParams.put("consumerKey", BsmoHelpers.getCurrentActivity().getString(Bushimo.getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key")));
		 BsmoRequestDownloader downloader = new BsmoRequestDownloader();
		 downloader.startRequestResponseItem(
			 "rest/wapi/person/@me/@self/",
			 hashParams,
			 "entry",
			 new BsmoOnRequestResultListener<HashMap<String, String>>() {
				 @Override
				 public void onError(int errorCode, int statusCode) {
					 BsmoLogUtil.d("BushimoSDK", "oauthCallback onError " + errorCode + "," + statusCode);
			 	    }

				 @Override
				 public void onResponse(int statusCode, HashMap<String, String> aResponse) {
					 // Only a 200 replaces the current user; other codes and errors are just
					 // logged.
					 if (statusCode != 200) {
						 BsmoLogUtil.d("BushimoSDK", "statusCode=" + statusCode);
					} else {
						 Bushimo.getSharedInstance().setCurrentUser(new BsmoUser(aResponse));
					}
			 	    }
			 }
		);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Screens closed by the system or by other finish paths do not post the notification.
		if (mDashboardClosed) {
			BsmoNotificationCenter.getSharedInstance().postNotification("dashboardClosed");
		}
	}
}
