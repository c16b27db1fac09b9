package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message bridge: instead of calling a method on a game object,
 * it logs the object, method and message, so that a run can read what the game receives.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; Unity delivers this to the game object.
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
