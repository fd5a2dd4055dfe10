/*
 * Each message is only written to the log under the tag "Unity" as GameObject.Method("message"),
 * unlike Unity's player, which calls that method on the named game object.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player (stubs/, not the engine): each message that the plug-ins
 * send to a game object is written to the log under the tag "Unity".
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(\"" + message + "\")");
    }
}
