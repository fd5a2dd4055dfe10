package com.tallerex.bushimo.sdk.android.ui;

import android.app.NativeActivity;

/**
 * NativeActivityを使うゲームの基底クラス (BsmoHelpers.isUseNativeActivity)。
 * フックはBsmoBaseActivityと同じ
 */
public class BsmoBaseNativeActivity extends NativeActivity {

	/** 認証完了 (completeAuth) */
	public void bushimoDidAuthorized() {
	}

	/** 認証ユーザーの変更 (userChanged) */
	public void bushimoCurrentUserChanged() {
	}

	/** ダッシュボード終了 (dashboardClosed) */
	public void bushimoDashBoardClosed() {
	}

	/** SDKのバージョンアップ要求 (PFversionError) */
	public void bushimoPFVersionUpRequest() {
	}
}
