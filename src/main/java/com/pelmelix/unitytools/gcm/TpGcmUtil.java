/*
 * Registers the sender id with GCM on a new thread and passes the returned token to Unity through
 * METHOD_GCM_REGISTRATION_COMPLETE. The application context comes from
 * PelmeLixUnityActivity.getActivity(), so the activity must be set when the thread runs.
 */
package com.pelmelix.unitytools.gcm;

import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelmelix.unitytools.PelmeLixUnityActivity;
import com.pelmelix.unitytools.UnitySupport;

/**
 * Registers the game with GCM off the UI thread and hands the token to Unity.
 */
public class TpGcmUtil {
    private static final String TAG = TpGcmUtil.class.getSimpleName();

    public static void registerWithGcmInBackground(final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(
                            PelmeLixUnityActivity.getActivity().getApplicationContext());
                    String token = gcm.register(senderId);
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE,
                            token);
                } catch (Exception e) {
                    // Any exception is only logged, so that attempt sends Unity no callback at
                    // all.
                    Log.e(TAG, "GCM registration failed", e);
                }
            }
        }).start();
    }
}
