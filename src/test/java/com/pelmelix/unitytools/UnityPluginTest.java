/*
 * Drives PelmeLixUnityActivity and UnitySupport under Robolectric and checks what the game
 * receives by reading the lines that UnityPlayer logs under its tag, each "PelmeLixSDK.<method>:
 * <message>". Helpers launch the activity, raise both ready flags, pick the logged messages of one
 * method, poll for work done on other threads and run the main looper so that queued callbacks
 * happen. Before each test the static ready flags are lowered, so messages held until ready show
 * up only where a test raises them.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric supplies the framework and its shadows, so alarms, notifications, dialogs and
 * permissions run on the JVM and can be inspected.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private static final String CAMERA = android.Manifest.permission.CAMERA;

    /** The ready flags are static and only ever raised: each test starts with both down. */
    @Before
    public void unityNotReady() throws Exception {
        for (String flag : new String[] {"unityIsReady", "trackingReady"}) {
            Field field = UnitySupport.class.getDeclaredField(flag);
            // The flags are private, so reflection opens them; the receiver is null because the
            // fields are static.
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    private static PelmeLixUnityActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so it is the current,
        // active activity, as the first test asserts.
        return Robolectric.buildActivity(PelmeLixUnityActivity.class, intent).setup().get();
    }

    private static void ready() {
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
    }

    /** The messages that the game object "PelmeLixSDK" received through the given method. */
    private static List<String> sent(String method) {
        String prefix = "PelmeLixSDK." + method + ": ";
        List<String> messages = new ArrayList<>();
        // Log items keep their logging order, so tests can compare whole lists and catch repeats.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    /** The one message that the game received through the given method, as JSON. */
    private static JSONObject only(String method) throws Exception {
        List<String> messages = sent(method);
        // Fails on zero messages and on duplicates alike.
        assertEquals(1, messages.size());
        return new JSONObject(messages.get(0));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so about five seconds in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs what is queued on the main looper, such as delivered broadcasts and dialog click
        // messages, before the test checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification onlyNotification() {
        NotificationManager manager =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void startKeepsTheDeepLinkUntilUnityAndTrackingAreReady() {
        PelmeLixUnityActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop")));
        assertSame(activity, PelmeLixUnityActivity.getActivity());
        assertTrue(PelmeLixUnityActivity.activityActive);
        // Unity alone being ready is not enough; the link stays held.
        UnitySupport.setUnityIsReady();
        assertTrue(sent(UnitySupport.METHOD_URL_DATA_RECEIVED).isEmpty());

        UnitySupport.setTrackingIsReady();
        // The second call must not resend: the list holds the link exactly once.
        UnitySupport.setTrackingIsReady();
        assertEquals(List.of("game://shop"), sent(UnitySupport.METHOD_URL_DATA_RECEIVED));
    }

    @Test
    public void deepLinkIsSentAtOnceWhenReady() {
        ActivityController<PelmeLixUnityActivity> controller =
                Robolectric.buildActivity(PelmeLixUnityActivity.class, new Intent()).setup();
        PelmeLixUnityActivity activity = controller.get();
        ready();
        // newIntent delivers the link through onNewIntent while both flags are already up, so it
        // goes out at once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://event/7")));
        assertEquals(List.of("game://event/7"), sent(UnitySupport.METHOD_URL_DATA_RECEIVED));
        // The activity's intent is replaced by the new one.
        assertEquals("game://event/7", activity.getIntent().getDataString());
        // "" is the value for an absent key, so no launch data stays persisted.
        assertEquals("", TpPersistedData.getPersistedString(activity, "pendingLaunchData"));
    }

    @Test
    public void launchExtrasAreForwardedOnlyForKnownOrigins() throws Exception {
        PelmeLixUnityActivity activity = launch(new Intent());
        ready();
        // Extras with origin "other" are not forwarded.
        activity.onNewIntent(new Intent().putExtra("origin", "other").putExtra("id", 3));
        assertTrue(sent(UnitySupport.METHOD_LAUNCH_FROM_PUSH).isEmpty());

        activity.onNewIntent(new Intent().putExtra("origin", "omniata").putExtra("id", 3));
        JSONObject extras = only(UnitySupport.METHOD_LAUNCH_FROM_PUSH);
        assertEquals("omniata", extras.getString("origin"));
        // The int extra 3 arrives as the string "3".
        assertEquals("3", extras.getString("id"));
    }

    @Test
    public void advertisingIdComesFromTheBackgroundLookup() throws Exception {
        launch(new Intent());
        // The lookup runs off the main thread, so the test polls until an id is set.
        await(() -> UnitySupport.getGoogleAdId() != null);
    }

    @Test
    public void permissionStatusFollowsGrantAndRationale() {
        PelmeLixUnityActivity activity = launch(new Intent());
        assertFalse(UnitySupport.shouldShowRequestPermissionRationale(activity, CAMERA));
        // Status codes here: 2 when not granted and no rationale is due, 1 when a rationale is
        // due, 0 when granted.
        assertEquals(2, UnitySupport.getPermissionStatus(activity, CAMERA));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(UnitySupport.shouldShowRequestPermissionRationale(activity, CAMERA));
        assertEquals(1, UnitySupport.getPermissionStatus(activity, CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, UnitySupport.checkSelfPermission(activity, CAMERA));
        assertEquals(0, UnitySupport.getPermissionStatus(activity, CAMERA));
    }

    @Test
    public void permissionResultsGoBackJoinedByBars() {
        PelmeLixUnityActivity activity = launch(new Intent());
        UnitySupport.requestPermission(activity, new String[] {CAMERA, "android.permission.RECORD_AUDIO"});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Requests go out with code 999, and the result must carry it back.
        assertEquals(999, request.requestCode);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Each result becomes {"Permission","RawStatus"} with the PackageManager value (0 granted,
        // -1 denied), joined by "|" in request order.
        assertEquals(List.of("{\"Permission\":\"android.permission.CAMERA\",\"RawStatus\":0}|"
                        + "{\"Permission\":\"android.permission.RECORD_AUDIO\",\"RawStatus\":-1}"),
                sent(UnitySupport.METHOD_PERMISSION_CALLBACK));
    }

    @Test
    public void appSettingsOpenTheAppsDetails() {
        PelmeLixUnityActivity activity = launch(new Intent());
        UnitySupport.gotoAppSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings screen opens on this app through a "package:" URI.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void alertButtonsReportWhichWasTapped() {
        PelmeLixUnityActivity activity = launch(new Intent());
        // Each pass shows a new dialog, so the callbacks arrive as "positive" then "negative".
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            UnitySupport.showAlert(activity, "{\"title\":\"Rate us\",\"message\":\"Like it?\","
                    + "\"pos_btn_label\":\"Yes\",\"neg_btn_label\":\"No\"}");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
            assertEquals("Like it?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // The dialog routes a button click through a main-looper message, so the callback only
            // runs after idling.
            idle();
        }
        assertEquals(List.of("positive", "negative"), sent(UnitySupport.METHOD_ALERT_CALLBACK));
    }

    @Test
    public void alertWithoutKeyShowsNothingAndWithoutLabelsDismissesSilently() {
        PelmeLixUnityActivity activity = launch(new Intent());
        // Without neg_btn_label no dialog is shown at all.
        UnitySupport.showAlert(activity, "{\"title\":\"T\",\"message\":\"M\",\"pos_btn_label\":\"Ok\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        UnitySupport.showAlert(activity, "{\"title\":\"T\",\"message\":\"M\","
                + "\"pos_btn_label\":\"\",\"neg_btn_label\":\"\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button dismiss = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With both labels empty, a single "Dismiss" button is shown.
        assertEquals("Dismiss", dismiss.getText().toString());
        dismiss.performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Dismissing sends the game no alert callback.
        assertTrue(sent(UnitySupport.METHOD_ALERT_CALLBACK).isEmpty());
    }

    @Test
    public void localNotificationFiresAndItsTapReachesTheGame() throws Exception {
        PelmeLixUnityActivity activity = launch(new Intent());
        long before = System.currentTimeMillis();
        UnitySupport.scheduleLocalNotification(activity, "Energy", "Full again", 60);
        long after = System.currentTimeMillis();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The trigger is 60 s after the call, so it must fall between before + 60000 and after +
        // 60000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= after + 60_000);
        // Firing delivers the alarm broadcast; idle() lets the receiver post the notification.
        alarms.fireAlarm(alarm);
        idle();

        Notification notification = onlyNotification();
        assertEquals("Energy", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Full again", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's saved intent is launched before the flags are raised, so its extras
        // wait and go out once ready() runs.
        launch(shadowOf(notification.contentIntent).getSavedIntent());
        ready();
        JSONObject extras = only(UnitySupport.METHOD_LAUNCH_FROM_PUSH);
        // Local notifications are marked with origin "tp_local", an origin that gets forwarded.
        assertEquals("tp_local", extras.getString("origin"));
        assertEquals("Full again", extras.getString("message"));
    }

    @Test
    public void clearCancelsEveryKeptAlarmAndPostedNotification() throws Exception {
        PelmeLixUnityActivity activity = launch(new Intent());
        UnitySupport.scheduleLocalNotification(activity, "A", "first", 60);
        Thread.sleep(5);
        UnitySupport.scheduleLocalNotification(activity, "B", "second", 120);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Only the first alarm fires, leaving one posted notification and one pending alarm for
        // the clear to remove.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        onlyNotification();

        UnitySupport.clearAllLocalNotifications(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The kept list under "scheduledLocaNotifs" is emptied too.
        assertEquals("", TpPersistedData.getPersistedString(activity, "scheduledLocaNotifs"));
    }

    @Test
    public void gcmRegistrationSendsTheToken() throws Exception {
        launch(new Intent());
        // Registration runs on its own thread, so the token is awaited.
        UnitySupport.registerWithGcm("1234");
        await(() -> !sent(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE).isEmpty());
        assertFalse(sent(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE).get(0).isEmpty());
    }

    private static Intent pushed() {
        // A GCM receive broadcast with origin "omniata", a title and a message.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("origin", "omniata")
                .putExtra("title", "Raid").putExtra("message", "Base attacked");
    }

    @Test
    public void pushWhileActiveGoesToTheGame() throws Exception {
        // The activity is active, so after idling the push reaches the game as JSON.
        launch(new Intent()).sendBroadcast(pushed());
        idle();
        assertEquals("Base attacked", only(UnitySupport.METHOD_GCM_PUSH_DATA_RECEIVED).getString("message"));
    }

    @Test
    public void pushAfterPauseIsPostedAndItsTapReachesTheGame() throws Exception {
        // After pause the push must not reach the game but be posted as a notification, as the
        // next lines check.
        Robolectric.buildActivity(PelmeLixUnityActivity.class, new Intent()).setup().pause();
        RuntimeEnvironment.getApplication().sendBroadcast(pushed());
        idle();
        assertTrue(sent(UnitySupport.METHOD_GCM_PUSH_DATA_RECEIVED).isEmpty());
        Notification notification = onlyNotification();
        assertEquals("Raid", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Here the flags are raised before the launch, so the extras go out at once.
        ready();
        launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("omniata", only(UnitySupport.METHOD_LAUNCH_FROM_PUSH).getString("origin"));
    }

    @Test
    public void forcedCrashesThrow() {
        launch(new Intent());
        // Each forced crash must throw its own exception type.
        assertThrows(RuntimeException.class, UnitySupport::crashWithRuntimeException);
        assertThrows(IndexOutOfBoundsException.class, UnitySupport::crashWithOutOfRange);
    }
}
