/*
 * Static bridge between Android services and the Unity object "PelmeLixSDK", which receives every
 * sendUnityMessage call under a method name from the METHOD_ constants. Two readiness flags decide
 * whether PelmeLixUnityActivity sends launch data at once or persists it. setTrackingIsReady later
 * sends and clears what was persisted, taking its context from the activity's static handle. The
 * class also wraps permission checks and requests, the app settings screen, and JSON-configured
 * alert dialogs. It also schedules local notifications through AlarmManager and keeps their
 * request codes as a comma-separated list in TpPersistedData, so that clearAllLocalNotifications
 * can cancel them.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelmelix.unitytools.gcm.TpGcmUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySupport {
    private static final String TAG = UnitySupport.class.getSimpleName();

    /**
     * Both flags only ever change from false to true; launch data goes straight to Unity only once
     * both are set.
     */
    private static boolean unityIsReady = false;
    private static boolean trackingReady = false;

    /**
     * Null until the setters run; scheduleLocalNotification copies whatever value is current into
     * each alarm's extras.
     */
    private static String notificationsIconResourceName = null;
    private static String notificationsSoundResourceName = null;

    public static final String METHOD_ALERT_CALLBACK = "TPAlertCallback";
    public static final String METHOD_LAUNCH_FROM_PUSH = "LaunchFromPushNotitification";
    public static final String METHOD_PERMISSION_CALLBACK = "TPAndroidPermissionCallback";
    public static final String METHOD_GCM_REGISTRATION_COMPLETE = "GCMRegistrationCallback";
    public static final String METHOD_GCM_PUSH_DATA_RECEIVED = "PushNotificationDataReceived";
    public static final String METHOD_URL_DATA_RECEIVED = "UrlDataReceived";

    public static final String NOTIF_EXTRA_ICON_RESOURCE_NAME = "TpNotifIconResouceName";
    public static final String NOTIF_EXTRA_SOUND_RESOURCE_NAME = "TpNotifSoundResouceName";

    /**
     * Codes returned by getPermissionStatus; they differ from the PackageManager values that the
     * permission callback reports.
     */
    public static final int PERMISSION_RESPONSE_GRANTED = 0;
    private static final int PERMISSION_RESPONSE_PROVIDE_RATIONALE = 1;
    private static final int PERMISSION_RESPONSE_CAN_REQUEST = 2;


    public static void sendUnityMessage(String method, String message) {
        UnityPlayer.UnitySendMessage("PelmeLixSDK", method, message);
    }

    public static boolean getUnityIsReady() {
        return unityIsReady;
    }

    public static void setUnityIsReady() {
        unityIsReady = true;
    }

    public static boolean getTrackingIsReady() {
        return trackingReady;
    }

    /**
     * Marks tracking ready and delivers any launch data saved while it was not. The push action is
     * sent before the URL, and both keys are then cleared so each saved value is sent once.
     */
    public static void setTrackingIsReady() {
        trackingReady = true;

        // Depends on PelmeLixUnityActivity.onCreate having run first, because the context
        // comes from the static activity handle.
        String action = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(),
                "pendingNtifLaunchAction");

        // A null or empty value means nothing was saved under that key.
        if(action != null && ! action.equals("")) {
            UnitySupport.sendUnityMessage(METHOD_LAUNCH_FROM_PUSH, action);
        }

        String data = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(),
                "pendingLaunchData");

        if(data != null && ! data.equals("")) {
            UnityPlayer.UnitySendMessage("PelmeLixSDK",
                    UnitySupport.METHOD_URL_DATA_RECEIVED, data);
        }

        // Clear persisted data
        TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(),
                "pendingNtifLaunchAction");
        TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(),
                "pendingLaunchData");
    }

    public static String getGoogleAdId() {
        // Returns null while the background lookup is still running or if it failed; needs
        // PelmeLixUnityActivity.onCreate to have run first.
        return PelmeLixUnityActivity.getActivity().getGoogleAdId();
    }

    public static int checkSelfPermission(Activity act, String permission) {
        return ContextCompat.checkSelfPermission(act, permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity act, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
    }

    /**
     * Maps a permission to a code from 0 to 2. Granted gives 0; otherwise it gives 1 if the system
     * advises showing a rationale, else 2. The rationale check is false both before the first
     * request and after the user chose not to be asked again, so 2 covers both cases.
     */
    public static int getPermissionStatus(Activity act, String permission) {
        int status;
        if (ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED) {
            status = PERMISSION_RESPONSE_GRANTED;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(act, permission)) {
            status = PERMISSION_RESPONSE_PROVIDE_RATIONALE;
        } else {
            status = PERMISSION_RESPONSE_CAN_REQUEST;
        }
        return status;
    }

    public static void requestPermission(Activity act, String[] permissions) {
        Log.d(UnitySupport.class.getName(), "Starting permission request for " + Arrays.toString(permissions));
        // The result arrives in PelmeLixUnityActivity.onRequestPermissionsResult
        ActivityCompat.requestPermissions(act, permissions, 999);
    }

    /**
     * Opens the system details page for this app through a package: URI built from the app's
     * package name. NEW_TASK starts it in its own task, while NO_HISTORY and EXCLUDE_FROM_RECENTS
     * keep it out of the back stack and the recents list.
     */
    public static void gotoAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void showAlert(final Activity activity, final String jsonConfig) {
        // Dialogs must be built and shown on the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The config needs all four keys, title, message, pos_btn_label and
                    // neg_btn_label, because getString throws when one is absent. A JSONException
                    // is logged and no dialog is shown.
                    final JSONObject jsonObj = new JSONObject(jsonConfig);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(jsonObj.getString("title"))
                            .setMessage(jsonObj.getString("message"));

                    boolean hasPositive = false, hasNegative = false;

                    // A non-empty label adds that button, and clicking it sends "positive" or
                    // "negative" to METHOD_ALERT_CALLBACK. For example, pos_btn_label "OK" with
                    // neg_btn_label "" yields a single OK button.
                    if(jsonObj.getString("pos_btn_label") != null && ! jsonObj.getString("pos_btn_label").isEmpty()) {
                        hasPositive = true;

                        builder.setPositiveButton(jsonObj.getString("pos_btn_label"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendUnityMessage(UnitySupport.METHOD_ALERT_CALLBACK,
                                                "positive");
                                        dialog.dismiss();
                                    }
                                });
                    }
                    if(jsonObj.getString("neg_btn_label") != null && ! jsonObj.getString("neg_btn_label").isEmpty()) {
                        hasNegative = true;
                        builder.setNegativeButton(jsonObj.getString("neg_btn_label"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendUnityMessage(UnitySupport.METHOD_ALERT_CALLBACK,
                                                "negative");
                                        dialog.dismiss();
                                    }
                                });
                    }

                    // With both labels empty a plain Dismiss button is added so the dialog can
                    // still be closed; it sends no callback.
                    if(! hasPositive && ! hasNegative) {
                        builder.setPositiveButton("Dismiss",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (JSONException e) {
                    Log.d(this.getClass().getCanonicalName(), "Could not show rating dialog: " + e.toString());
                }
            }
        });
    }

    /**
     * Schedules a broadcast to TpLocalNotifReceiver after delaySeconds and records its request
     * code for later cancellation.
     */
    public static void scheduleLocalNotification(Activity activity, String title, String message,
                                                    int delaySeconds) {
        // The fire time is now plus the delay; a delay of 60 gives a wall-clock time one minute
        // ahead, in milliseconds.
        Calendar delayCal = Calendar.getInstance();
        delayCal.setTimeInMillis(System.currentTimeMillis());
        delayCal.add(Calendar.SECOND, delaySeconds);

        AlarmManager am = (AlarmManager)
                activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The request code is the current time in milliseconds cut to an int. Calls made in
        // different milliseconds get different codes, and so separate PendingIntents rather than
        // one updated in place.
        int alarmIntentId = (int) System.currentTimeMillis();
        Intent alarmIntent = new Intent(activity, TpLocalNotifReceiver.class);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", message);
        // "tp_local" is an origin that handleActivityIntent accepts as a push launch.
        alarmIntent.putExtra("origin", "tp_local");
        alarmIntent.putExtra("schedule_delay", delaySeconds);
        alarmIntent.putExtra(UnitySupport.NOTIF_EXTRA_ICON_RESOURCE_NAME,
                UnitySupport.getNotificationsIconResourceName());
        alarmIntent.putExtra(UnitySupport.NOTIF_EXTRA_SOUND_RESOURCE_NAME,
                UnitySupport.getNotificationsSoundResourceName());
        // The same action is set in clearAllLocalNotifications. A PendingIntent is matched by
        // request code plus the intent's action and component, not by its extras.
        alarmIntent.setAction(TpLocalNotifReceiver.class.getCanonicalName());

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                alarmIntentId, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, delayCal.getTimeInMillis(), alarmPendingIntent);

        // Ids accumulate as a comma-separated string, e.g. "123" after one call and "123,456"
        // after a second.
        String existingIds = TpPersistedData.getPersistedString(activity, "scheduledLocaNotifs");
        if(existingIds.equals("")) {
            existingIds = String.valueOf(alarmIntentId);
        } else {
            existingIds = existingIds + "," + String.valueOf(alarmIntentId);
        }

        TpPersistedData.setPersistedString(activity, "scheduledLocaNotifs", existingIds);
    }

    /**
     * Removes shown notifications, then cancels every alarm whose code is recorded and clears the
     * list.
     */
    public static void clearAllLocalNotifications(Activity activity) {
        NotificationManager notificationManager =
                (NotificationManager) activity.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        String existingIdsStr = TpPersistedData.getPersistedString(activity, "scheduledLocaNotifs");
        if(existingIdsStr.length() > 0) {
            AlarmManager am = (AlarmManager)
                    activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Rebuilt with the same component and action as in scheduleLocalNotification.
            // getBroadcast with each stored code then returns the matching PendingIntent for
            // am.cancel, and extras need not match.
            Intent alarmIntent = new Intent(activity, TpLocalNotifReceiver.class);
            alarmIntent.setAction(TpLocalNotifReceiver.class.getCanonicalName());
            String[] idsArray = existingIdsStr.split(",", -1);
            for (String id : idsArray) {
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                        Integer.parseInt(id), alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                am.cancel(alarmPendingIntent);
            }

            TpPersistedData.clearKey(activity, "scheduledLocaNotifs");
        }
    }

    public static void registerWithGcm(final String senderId) {
        TpGcmUtil.registerWithGcmInBackground(senderId);
    }

    public static String getNotificationsIconResourceName() {
        return notificationsIconResourceName;
    }

    public static void setNotificationsIconResourceName(String notificationsIconResourceName) {
        UnitySupport.notificationsIconResourceName = notificationsIconResourceName;
    }

    public static String getNotificationsSoundResourceName() {
        return notificationsSoundResourceName;
    }

    public static void setNotificationsSoundResourceName(String notificationsSoundResourceName) {
        UnitySupport.notificationsSoundResourceName = notificationsSoundResourceName;
    }

    /**
     * Crash the application on purpose *
     */
    public static void crashWithRuntimeException() {
        throw new RuntimeException("This is a forced native RuntimeException");
    }

    /**
     * Posts to the activity's UI thread a read of index 1 from an empty list, which throws
     * IndexOutOfBoundsException on that thread.
     */
    public static void crashWithOutOfRange() {
        PelmeLixUnityActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<Object> list = new ArrayList<>();
                list.get(1);
            }
        });
    }
}
