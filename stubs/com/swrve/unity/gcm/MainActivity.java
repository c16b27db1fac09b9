package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the push SDK's Unity plug-in, which is not served: it only logs the intent that it
 * is handed.
 */
public class MainActivity {
    public static void processIntent(Context context, Intent intent) {
        Log.d(MainActivity.class.getSimpleName(), "processIntent " + intent);
    }
}
