/*
 * Wraps the attribute map of a signed-in user, as given, and reads the user id from its "id"
 * entry.
 */
package com.tallerex.bushimo.sdk.android.api;

import java.util.HashMap;

/**
 * 認証ユーザー
 */
public class BsmoUser {

	private final HashMap<String, String> mAttributes;

	public BsmoUser(HashMap<String, String> attributes) {
		mAttributes = attributes;
	}

	public String getUserId() {
		return mAttributes.get("id");
	}
}
