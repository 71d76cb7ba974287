/*
 * Builds the live screen under Robolectric from an Intent that carries uid and sid, then waits for
 * the log lines that show the session login, the camera preview, video publishing and the SDK's
 * message 203, in that order. Each test starts with fresh SDKs, cameras added and an empty log,
 * and stops the SDKs afterwards. Leaving the screen is judged by the teardown lines for video,
 * camera, microphone and channel session.
 */
package com.yy.mshow;

import static com.zalsaza.live.TestSupport.await;
import static com.zalsaza.live.TestSupport.awaitLog;
import static com.zalsaza.live.TestSupport.logged;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.zalsaza.live.TestSupport;
import com.zalsaza.live.video.YCVideoPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The live screen goes live in channel sid as uid on a device with a front camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.freshSdks();
        TestSupport.addCameras();
        ShadowLog.clear();
    }

    /** The SDKs stay running when the live screen is left: they stop as the process ends. */
    @After
    public void tearDown() {
        TestSupport.stopSdks();
    }

    /**
     * Returns the controller still resumed, so the caller decides when to pause, stop and destroy.
     * setup() takes the activity through create, start and resume before any log line is awaited.
     */
    private static ActivityController<LiveActivity> goLive(int uid, int sid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra("uid", uid).putExtra("sid", sid);
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        // The expected line embeds APP_KEY, sid and uid with the exact spacing of the SDK's format
        // ("sid =" but "uid="), so a wrong extra or a changed format stops this wait from
        // matching.
        awaitLog("session login appid=" + LiveActivity.APP_KEY + " sid =" + sid + ", uid=" + uid);
        final ViewGroup container = live.get().findViewById(R.id.liveContainer);
        // The container must hold exactly one child, and that child must be a YCVideoPreview.
        await("camera preview", () -> container.getChildCount() == 1);
        assertTrue(container.getChildAt(0) instanceof YCVideoPreview);
        awaitLog("publishing video");
        awaitLog("SDK message 203");
        return live;
    }

    @Test
    public void goesLiveInTheScannedChannelAndLeavesCleanly() throws Exception {
        ActivityController<LiveActivity> live = goLive(7, 42);
        assertTrue(logged("SDK message 161: init succ: true"));

        // The lifecycle is driven in the order Android uses, and each teardown line is awaited
        // rather than checked once.
        live.pause().stop().destroy();
        awaitLog("[call] method: StopPublicVideo");
        awaitLog("CameraClient,Stop camera");
        awaitLog("[call] method: closemic");
        awaitLog("channelsession Unprepare.");
    }

    /** The SDKs start once per process: a later visit goes live at once in its own channel. */
    @Test
    public void goesLiveAgainOnALaterVisit() throws Exception {
        goLive(7, 42).pause().stop().destroy();
        awaitLog("channelsession Unprepare.");
        // Clearing the log keeps the second visit's awaits from matching lines left over from the
        // first visit.
        ShadowLog.clear();

        goLive(8, 43).pause().stop().destroy();
        awaitLog("channelsession Unprepare.");
    }
}
