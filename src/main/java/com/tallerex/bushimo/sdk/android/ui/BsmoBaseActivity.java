/*
 * Base class for SDK screens. Each one records itself as the current activity when created and
 * again on every resume. On creation it also initializes the shared Bushimo instance with its
 * saved state. The hook methods do nothing here, and subclasses override them.
 */
package com.tallerex.bushimo.sdk.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;

/**
 * SDKの画面の基底クラス。SDKからの通知はカレント画面のフックに届く
 */
public class BsmoBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BsmoHelpers.setCurrentActivity(this);
		Bushimo.getSharedInstance().initialize(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BsmoHelpers.setCurrentActivity(this);
	}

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
