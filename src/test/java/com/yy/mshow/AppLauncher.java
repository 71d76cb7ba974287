/*
 * Runs the app under Robolectric as a command that prints instead of asserting: it seeds the saved
 * user, starts the launcher activity and prints its view tree, latest toast and showing dialog.
 * With -Dqr it clicks photoBtn and answers the picker with that file. It then either follows the
 * started activity into goLive or waits for a toast or dialog and prints again. The main looper is
 * idled by hand, with short sleeps, so work the app posts can run between prints.
 */
package com.yy.mshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsaza.live.TestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start command: runs the app under Robolectric from the manifest's launcher intent and
 * prints each screen. Surefire runs it only by name:
 * mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dqr=FILE] [-Duser=JSON]
 * -Duser is the UserModel JSON a login screen would have saved; -Dqr is an image file that answers
 * photoBtn's picker as the system picker would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Saved as userModel when -Duser is not given.
     */
    static final String DEFAULT_USER = "{\"user_id\":\"10001\",\"user_name\":\"mshow\"}";

    /** Starts the activity that the manifest's launcher intent resolves to. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolves within the app's own package, so another app's launcher activity cannot be
        // chosen.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(intent);
    }

    static Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        // Written before launch so the first screen finds a saved user; commit() writes it at
        // once.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit()
                .putString("userModel", System.getProperty("user", DEFAULT_USER)).commit();
        Activity activity = launch();
        print(activity);
        String qr = System.getProperty("qr", "");
        if (qr.isEmpty()) {
            return;
        }
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.photoBtn).performClick();
        // photoBtn must have started an activity for result; its intent is what receiveResult
        // answers below.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        System.out.println("picker: " + picker.intent + " requestCode=" + picker.requestCode);
        // Cleared so the next started activity read below comes from the picked file.
        shadow.clearNextStartedActivities();
        Uri picked = Uri.fromFile(new File(qr).getAbsoluteFile());
        System.out.println("picked: " + picked);
        // RESULT_OK with the file's URI as data, as the system picker would reply.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadow.getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
            Bundle extras = started.getExtras();
            for (String key : extras.keySet()) {
                System.out.println("  extra " + key + " = " + extras.get(key));
            }
            // From here on, Log output goes to standard output along with the printout.
            ShadowLog.stream = System.out;
            goLive(started);
            return;
        }
        // The "lanparam" dialog is shown from a thread of the app's own.
        Handler dialogHandler = null;
        // Polls up to 20 times 50 ms, about one second, and stops once a toast appears or a
        // dialog's window has a handler.
        for (int i = 0; i < 20 && ShadowToast.getLatestToast() == null && dialogHandler == null; i++) {
            Thread.sleep(50);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialogHandler = dialog == null ? null : dialog.getWindow().getDecorView().getHandler();
        }
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        if (dialogHandler != null) {
            // Ends the dialog thread's loop as the app's process would end.
            dialogHandler.getLooper().quit();
            // join waits at most one second for the thread once its loop has ended.
            dialogHandler.getLooper().getThread().join(1000);
        }
    }

    /**
     * Runs the live screen for a few seconds on a device with a back and a front camera, giving the camera
     * preview its surface as the device would, then leaves it.
     */
    static void goLive(Intent intent) throws Exception {
        TestSupport.addCameras();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> live = Robolectric.buildActivity(type, intent).setup();
        ViewGroup container = live.get().findViewById(R.id.liveContainer);
        Surface surface = null;
        // Polls up to 60 times 50 ms, about three seconds, for a SurfaceView as liveContainer's
        // first child, then gives it a surface of its current size.
        for (int i = 0; i < 60 && surface == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (container.getChildCount() > 0 && container.getChildAt(0) instanceof SurfaceView) {
                SurfaceView preview = (SurfaceView) container.getChildAt(0);
                surface = TestSupport.giveSurface(preview, preview.getWidth(), preview.getHeight());
            }
            Thread.sleep(50);
        }
        // About two more seconds of idling let the preview run before the screen is printed.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        print(live.get());
        System.out.println("== leaving " + type.getName());
        // finish() comes first so isFinishing is already true while the controller pauses, stops
        // and destroys.
        live.get().finish();
        live.pause().stop().destroy();
        // About one second for work posted during teardown.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The surface is released only after destroy, and only if one was given.
        if (surface != null) {
            surface.release();
        }
        System.out.println("== left " + type.getName());
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.findViewById(android.R.id.content), "  ");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
        }
    }

    private static void print(View view, String indent) {
        String id = "-";
        // A view with no id prints as -; an id with no resource entry makes getResourceEntryName
        // throw and prints in hex.
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = "0x" + Integer.toHexString(view.getId());
            }
        }
        // Any visibility other than VISIBLE or INVISIBLE prints as GONE.
        String visibility = view.getVisibility() == View.VISIBLE ? "VISIBLE"
                : view.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text + " " + visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children print two spaces deeper, depth first in child order.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
