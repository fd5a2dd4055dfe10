/*
 * Plain holder for a game UID, game version, nickname and a list of question types; Bushimo keeps
 * one in its public contactAppParam field.
 */
package com.tallerex.bushimo.sdk.android.api;

import java.util.ArrayList;

public class BsmoContactAppObject {
	public BsmoContactAppObject() {
		// コンストラクター
		this.questionType = new ArrayList<String>();
	}

	public String gameUid;
	public String gameVersion;
	public String nickname;
	public ArrayList<String> questionType;
}
