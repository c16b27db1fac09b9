/*
 * Hosts the Unity player and bridges Android launch events to Unity. Each incoming intent has its
 * URL data and push-origin extras checked, whether it arrives at creation or through onNewIntent.
 * When both readiness flags in UnitySupport are set, that data goes straight to Unity through
 * UnitySupport.sendUnityMessage. Otherwise it is saved in TpPersistedData, and
 * UnitySupport.setTrackingIsReady delivers it later. onCreate stores the instance in a static
 * field that UnitySupport uses as its context, and queues a background lookup of the advertising
 * id on a shared single-thread executor. Permission results for request code 999 are serialized
 * and sent to Unity.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.swrve.unity.gcm.MainActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activity for Unity that forwards launch URLs, push launch extras and permission results to
 * the Unity object "PelmeLixSDK".
 */
public class PelmeLixUnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * True from onCreate or onResume until onPause or onDestroy, so it tells whether this activity
     * is in the foreground.
     */
    public static boolean activityActive;
    /**
     * Static handle set in onCreate and read by UnitySupport through getActivity; it stays null
     * until the first onCreate.
     */
    public static PelmeLixUnityActivity activity;
    /**
     * Written on the executor thread and read from other threads, hence volatile; null until the
     * lookup succeeds, and it stays null if the lookup fails.
     */
    private volatile String googleAdId;
    /**
     * Static, so all instances share one worker thread and lookups run one after another; the
     * factory's handler logs any exception that escapes a task.
     */
    private static Executor exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread ret = new Thread(r);
            ret.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            });
            return ret;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queued first so the id is already being fetched while the launch intent is handled.
        retrieveGoogleAdId(this);
        handleActivityIntent(this.getIntent());
        activity = this;
        activityActive = true;
        // Hands the launch intent, with the application context, to the push library's
        // MainActivity helper.
        MainActivity.processIntent(this.getApplicationContext(), getIntent());
    }

    @Override
    protected void onResume() {
        activityActive = true;
        super.onResume();
        // The current intent is passed again on every resume, not only the first time.
        MainActivity.processIntent(this.getApplicationContext(), getIntent());
    }


    @Override
    protected void onPause() {
        activityActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activityActive = false;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in onResume return the newest intent.
        setIntent(intent);
        this.handleActivityIntent(intent);
    }


    public static PelmeLixUnityActivity getActivity() {
        return activity;
    }

    public String getGoogleAdId() {
        return this.googleAdId;
    }

    /**
     * Forwards the intent's URL and its push launch extras. An exception anywhere is logged and
     * stops the rest, but steps already done stay done.
     */
    private void handleActivityIntent(Intent intent) {
        try {
            Bundle b = intent.getExtras();

            Uri intentData = intent.getData();
            if (intentData != null) {
                // A message sent before Unity and tracking are both ready would not be handled, so
                // the URL is kept under "pendingLaunchData" for setTrackingIsReady.
                if (UnitySupport.getUnityIsReady() && UnitySupport.getTrackingIsReady()) {
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_URL_DATA_RECEIVED,
                            intentData.toString());
                } else {
                    TpPersistedData.setPersistedString(this,
                            "pendingLaunchData", intentData.toString());
                }
            }

            // Only extras whose origin is "omniata" or "tp_local" count as a push launch;
            // "tp_local" is the origin that scheduleLocalNotification puts on its alarm intents.
            if (b != null && b.containsKey("origin") &&
                    !b.getString("origin").isEmpty() && (
                    b.getString("origin").equals("omniata") ||
                            b.getString("origin").equals("tp_local"))) {
                JSONObject obj = new JSONObject();
                // Every extra is flattened to its toString value, e.g. the int extra
                // schedule_delay 60 becomes "60" in the JSON.
                for (String key : b.keySet()) {
                    obj.put(key, b.get(key).toString());
                }
                if (UnitySupport.getUnityIsReady() && UnitySupport.getTrackingIsReady()) {
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_LAUNCH_FROM_PUSH,
                            obj.toString());
                } else {
                    TpPersistedData.setPersistedString(this,
                            "pendingNtifLaunchAction", obj.toString());
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed building intent forwarding", ex);
        }
    }


    /**
     * getAdvertisingIdInfo blocks on a service call, so it runs on the executor rather than the
     * main thread.
     */
    private void retrieveGoogleAdId(final Activity activity) {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This class check only logs. The lookup below still runs, and if the class is
                    // absent the resulting error is caught by the Throwable handler.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient", false, getClass().getClassLoader());
                } catch (ClassNotFoundException e) {
                    Log.e(getClass().getName(), "GAID retrieval failed, GPGS not available");
                }
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    googleAdId = adInfo.getId();
                    Log.d(getClass().getName(), "GAID retrieved: " + googleAdId);
                } catch (Throwable e) {
                    Log.e(getClass().getName(), "GAID retrieval failed: " + e.getMessage());
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 999 is the request code used by UnitySupport.requestPermission
        if (requestCode == 999) {
            Log.d(this.getClass().getName(), "Permission request result callback...");
            // Builds one JSON object per permission and joins them with "|". For two permissions
            // with results 0 and -1 the message is
            // {"Permission":"p1","RawStatus":0}|{"Permission":"p2","RawStatus":-1}. RawStatus is
            // the raw PackageManager value, not a code from getPermissionStatus.
            StringBuilder permissionsStatusSB = new StringBuilder();
            int count = 0;
            for (String permission : permissions) {
                if (permissionsStatusSB.length() > 0) {
                    permissionsStatusSB.append("|");
                }
                JSONObject obj = new JSONObject();
                try {
                    obj.put("Permission", permission);
                    // count walks grantResults in step with permissions, since the system passes
                    // them as parallel arrays.
                    obj.put("RawStatus", grantResults[count]);
                    permissionsStatusSB.append(obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                count += 1;
            }
            UnitySupport.sendUnityMessage(UnitySupport.METHOD_PERMISSION_CALLBACK, permissionsStatusSB.toString());
        } else {
            // Other request codes are left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
