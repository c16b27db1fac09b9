package com.pelmelix.unitytools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the alarms set by UnitySupport.scheduleLocalNotification and posts their notification;
 * tapping it opens PelmeLixUnityActivity with the same extras.
 */
public class TpLocalNotifReceiver extends BroadcastReceiver {
    private static final String CHANNEL_PREFIX = "tp_notifications_";

    @Override
    public void onReceive(Context context, Intent intent) {
        postNotification(context, intent.getExtras());
    }

    /**
     * Posts a notification with the title and message of the extras, and the icon and sound that
     * they name as resources (else the app's icon and the default sound).
     */
    public static void postNotification(Context context, Bundle extras) {
        // Millisecond time cut to int. It is both the notification id and the request code below,
        // so two posts in the same millisecond replace each other.
        int notificationId = (int) System.currentTimeMillis();

        // Null extras are left out: handleActivityIntent can't forward a null value.
        Bundle launchExtras = new Bundle(extras);
        for (String key : extras.keySet()) {
            if (extras.get(key) == null) {
                launchExtras.remove(key);
            }
        }
        Intent launchIntent = new Intent(context, PelmeLixUnityActivity.class);
        launchIntent.putExtras(launchExtras);
        // SINGLE_TOP hands a tap to onNewIntent of a game already on top, instead of stacking a
        // second activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite
        // the extras of an earlier notification that is still shown.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconId = getResourceId(context,
                extras.getString(UnitySupport.NOTIF_EXTRA_ICON_RESOURCE_NAME), "drawable");
        // getIdentifier gives 0 for a name that is not found, and so does getResourceId for a null
        // or empty name.
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }
        int soundId = getResourceId(context,
                extras.getString(UnitySupport.NOTIF_EXTRA_SOUND_RESOURCE_NAME), "raw");
        Uri sound = soundId != 0
                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O the sound belongs to the channel, so each sound gets a channel of its own.
        String channelId = CHANNEL_PREFIX + soundId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            // Creating a channel whose id already exists keeps its first sound, so the id alone
            // fixes the sound.
            notificationManager.createNotificationChannel(channel);
        }

        // Before O the channel id is ignored, and setSound on the builder decides what plays.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconId)
                .setContentTitle(extras.getString("title"))
                .setContentText(extras.getString("message"))
                .setSound(sound)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(notificationId, builder.build());
    }

    private static int getResourceId(Context context, String name, String type) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
