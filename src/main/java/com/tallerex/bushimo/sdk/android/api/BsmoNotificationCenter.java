/*
 * Keeps a process-wide registry that maps notification names to Runnables. addObserver appends
 * under a name, and postNotification runs that name's list synchronously on the calling thread, in
 * registration order.
 */
package com.tallerex.bushimo.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SDK内の通知センター。名前ごとに登録された処理を、通知時にすべて実行する
 */
public class BsmoNotificationCenter {

	private static BsmoNotificationCenter mSharedInstance;

	/**
	 * Registrations are never removed, and the same Runnable added twice runs twice per post.
	 */
	private final HashMap<String, ArrayList<Runnable>> mObservers = new HashMap<String, ArrayList<Runnable>>();

	public static synchronized BsmoNotificationCenter getSharedInstance() {
		if (mSharedInstance == null) {
			mSharedInstance = new BsmoNotificationCenter();
		}
		return mSharedInstance;
	}

	/**
	 * 通知の受け取りを登録
	 *
	 * @param observer 登録する主体
	 * @param name 通知名
	 * @param runnable 通知時に実行する処理
	 */
	public void addObserver(Object observer, String name, Runnable runnable) {
		ArrayList<Runnable> runnables = mObservers.get(name);
		if (runnables == null) {
			runnables = new ArrayList<Runnable>();
			mObservers.put(name, runnables);
		}
		runnables.add(runnable);
	}

	/**
	 * 通知を送る。呼び出したスレッドで登録順に実行する (the SDK posts on the UI thread)
	 *
	 * @param name 通知名
	 */
	public void postNotification(String name) {
		ArrayList<Runnable> runnables = mObservers.get(name);
		// A name that nobody registered for is ignored.
		if (runnables != null) {
			for (Runnable runnable : runnables) {
				runnable.run();
			}
		}
	}
}
