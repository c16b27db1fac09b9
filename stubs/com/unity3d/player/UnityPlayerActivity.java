package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which the Unity engine ships; here it is a plain Activity
 * so that PelmeLixUnityActivity can run without the engine.
 */
public class UnityPlayerActivity extends Activity {
}
