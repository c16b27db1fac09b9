package com.pelmelix.unitytools;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plug-in as Unity does: launches PelmeLixUnityActivity with the URL given as -Durl=...
 * as its launch data, then marks Unity and tracking ready. The log is printed, so the messages
 * that the game object "PelmeLixSDK" receives show. Run: mvn test -Dtest=StartPlugin -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlugin {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // -Durl gives the intent's data, the way a deep link launch carries it.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
        Robolectric.buildActivity(PelmeLixUnityActivity.class, launch).setup();
        // Both flags are raised after the launch, so the kept launch data is sent only now.
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
    }
}
