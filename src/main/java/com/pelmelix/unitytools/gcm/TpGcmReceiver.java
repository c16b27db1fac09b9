/*
 * Routes each pushed message by whether the game's activity is active: if it is, every extra
 * becomes a string and the set goes to Unity as one JSON object; if not, the extras go to
 * TpLocalNotifReceiver.postNotification, whose notification relaunches the activity with them when
 * tapped.
 */
package com.pelmelix.unitytools.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelmelix.unitytools.PelmeLixUnityActivity;
import com.pelmelix.unitytools.TpLocalNotifReceiver;
import com.pelmelix.unitytools.UnitySupport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the messages that GCM pushes (com.google.android.c2dm.intent.RECEIVE): the game gets
 * them while its activity is active, otherwise they are posted as notifications.
 */
public class TpGcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (PelmeLixUnityActivity.activityActive) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                // String.valueOf makes every value text, so an int 3 reaches the game as "3" and a
                // null extra as "null".
                data.put(key, String.valueOf(extras.get(key)));
            }
            UnitySupport.sendUnityMessage(UnitySupport.METHOD_GCM_PUSH_DATA_RECEIVED,
                    new JSONObject(data).toString());
        } else {
            TpLocalNotifReceiver.postNotification(context, extras);
        }
    }
}
