package com.zalsaza.live;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalvinor.outlet.IProtoMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the tests share: waiting on the main looper, the log, fresh process-wide SDK singletons, the
 * engine's calls into Java, and the device's part (cameras, a preview's surface).
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until done, failing after five seconds. */
    public static void await(String what, BooleanSupplier done) {
        // Deadline of 5000 ms of wall-clock time. The condition is checked before the first idle,
        // so a condition already true returns without running the looper.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each pass runs what is queued on the main looper, then sleeps 10 ms so work on other
            // threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Substring match over every message since the last ShadowLog.clear.
     */
    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static void awaitLog(final String text) {
        await(text, () -> logged(text));
    }

    /** The media SDK and the signalling layer are process-wide singletons that init once: fresh ones. */
    public static void freshSdks() throws Exception {
        for (Field field : new Field[]{YCMedia.class.getDeclaredField("sInstance"),
                IProtoMgr.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            // Static fields, so the target is null. The next getInstance builds a new instance.
            field.set(null, null);
        }
    }

    /** Stops the media SDK and the signalling layer, as the process's end would. */
    public static void stopSdks() {
        YCMedia.getInstance().unInit();
        // The media SDK's stop ends on its own thread, and this log line marks the end. Any
        // earlier occurrence since the last ShadowLog.clear also counts.
        awaitLog("TaskQueue released");
        IProtoMgr.instance().deInit();
    }

    /** The engine calls the method of cls (private ones too) on target, or statically with null. */
    public static Object engineCalls(Class<?> cls, Object target, String name, Object... args) throws Exception {
        // Only the first declared method with this name is used. Overloads are not told apart by
        // the arguments, and inherited methods are not searched. Arguments must box to the
        // parameter types, e.g. 11L for a long.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The device has a back camera (id 0) and a front one (id 1). */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** The device makes the preview's surface, of the size given. */
    public static Surface giveSurface(SurfaceView view, int width, int height) {
        final Surface surface = new Surface(new SurfaceTexture(0));
        // getSurface returns the Surface handed back to the caller, so tests can compare it by
        // identity.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Only callbacks already registered get the calls, created before changed.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, width, height);
        }
        return surface;
    }
}
