package com.yy.mshow;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalsaza.live.YCMedia;
import com.zalsaza.live.video.YCVideoPreview;
import com.zalvinor.outlet.IProtoMgr;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/** A4: the live screen goes live in channel sid as uid on a device with a front camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    @Before
    public void setUp() throws Exception {
        // The SDK and the signalling layer are process-wide singletons that init once.
        for (Field field : new Field[]{YCMedia.class.getDeclaredField("sInstall"),
                IProtoMgr.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ShadowLog.clear();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void awaitLog(final String text) throws InterruptedException {
        await(text, () -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text)));
    }

    private static ActivityController<LiveActivity> goLive(int uid, int sid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra("uid", uid).putExtra("sid", sid);
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        awaitLog("session login appid=" + LiveActivity.APP_KEY + " sid =" + sid + ", uid=" + uid);
        final ViewGroup container = live.get().findViewById(R.id.liveContainer);
        await("camera preview", () -> container.getChildCount() == 1);
        assertTrue(container.getChildAt(0) instanceof YCVideoPreview);
        awaitLog("publishing video");
        awaitLog("SDK message 203");
        return live;
    }

    @Test
    public void goesLiveInTheScannedChannelAndLeavesCleanly() throws Exception {
        ActivityController<LiveActivity> live = goLive(7, 42);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("SDK message 161: init succ: true")));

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
        ShadowLog.clear();

        goLive(8, 43).pause().stop().destroy();
        awaitLog("channelsession Unprepare.");
    }
}
