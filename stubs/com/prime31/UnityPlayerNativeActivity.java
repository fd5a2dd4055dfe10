package com.prime31;

import android.app.Activity;

/**
 * Stand-in for the game's host activity (stubs/): the Unity player runs here in the game, and the
 * plug-ins are called from it. Notifications and the portal's sign-in return to it.
 */
public class UnityPlayerNativeActivity extends Activity {
}
