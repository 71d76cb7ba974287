/*
 * Launches the scan screen through AppLauncher after saving a user model with user_id 7 in the
 * "DataStore" preferences. Codes arrive in one of two ways: pick() answers the photo picker with a
 * generated PNG, or a test calls handleQRCodeResult directly. Each test then checks which outcome
 * follows: LiveActivity started with the code's sid and the saved uid, a toast, a dialog, or the
 * error view. A restart is detected by comparing the fragment in fl_my_container before and after,
 * since a restart puts a new CaptureFragment there.
 */
package com.yy.mshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScanCodeActivity activity;

    @Before
    public void setUp() throws Exception {
        // commit() writes synchronously, so the activity launched on the next line can already
        // read the user; the uid 7 expected later comes from here.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit()
                .putString("userModel", "{\"user_id\":\"7\",\"user_name\":\"anchor\"}").commit();
        activity = (ScanCodeActivity) AppLauncher.launch();
    }

    @Test
    public void launcherIntentOpensScannerWithErrorViewHidden() {
        Fragment scanner = scanner();
        assertTrue(scanner instanceof CaptureFragment);
        assertNotNull(scanner.getView().findViewById(R.id.preview_view));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void pickedQrImageStartsLiveActivityWithSidAndSavedUid() throws Exception {
        // The code's last path segment, 42, becomes sid, and uid is 7 from the preferences written
        // in setUp.
        pick(image("https://live.example/mshow/room/42"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(42, started.getIntExtra("sid", -1));
        assertEquals(7, started.getIntExtra("uid", -1));
    }

    @Test
    public void pickedImageWithoutCodeShowsToast() throws Exception {
        // A blank image holds no code, so the toast appears, nothing starts and the error view
        // stays hidden; a failed decode is handled apart from a badly formed code.
        pick(image(null));
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.errorView).getVisibility());
    }

    @Test
    public void lanCodeShowsDialogWhoseOkRestartsScanner() throws Exception {
        Fragment before = scanner();
        activity.handleQRCodeResult("https://live.example/lanparam/42");
        // The dialog is shown from a thread of its own; its window's handler runs on that thread.
        AlertDialog dialog = null;
        Handler dialogHandler = null;
        // The dialog comes from another thread, so this polls up to 100 times every 50 ms, about 5
        // s in all. It stops once the decor view has a handler, which means the dialog's window is
        // attached.
        for (int i = 0; i < 100 && dialogHandler == null; i++) {
            Thread.sleep(50);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialogHandler = dialog == null ? null : dialog.getWindow().getDecorView().getHandler();
        }
        assertEquals("暂不支持内网开播，请扫描互联网二维码", shadowOf(dialog).getTitle().toString());
        Looper dialogLooper = dialogHandler.getLooper();
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The click is posted to the dialog's own handler so it runs on the thread that owns the
        // dialog's views. The loop below then idles the main looper until the scanner fragment is
        // replaced.
        dialogHandler.post(ok::performClick);
        for (int i = 0; i < 100 && scanner() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Dismissing the dialog ends its thread.
        dialogLooper.getThread().join(5000);
        assertFalse(dialogLooper.getThread().isAlive());
        assertTrue(scanner() instanceof CaptureFragment);
        assertNotSame(before, scanner());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void codeWithoutMshowOrSlashOrNumericSidShowsErrorViewAndHiddenBtnRestartsScanner() {
        View errorView = activity.findViewById(R.id.errorView);
        // Each code should fail the parse and show the error view. The same activity is reused, so
        // each pass also checks that the previous hiddenBtn restart left the screen ready to show
        // the error again.
        for (String code : new String[]{"https://live.example/other/42", "mshow42", "https://live.example/mshow/room/42?x=1"}) {
            Fragment before = scanner();
            activity.handleQRCodeResult(code);
            assertEquals(code, View.VISIBLE, errorView.getVisibility());
            activity.findViewById(R.id.hiddenBtn).performClick();
            // The restart posts work to the main looper; idling runs it before the fragment is
            // compared.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(code, View.INVISIBLE, errorView.getVisibility());
            assertTrue(scanner() instanceof CaptureFragment);
            assertNotSame(code, before, scanner());
        }
        // None of the three codes may start LiveActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backBtnFinishes() {
        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    private Fragment scanner() {
        return activity.getFragmentManager().findFragmentById(R.id.fl_my_container);
    }

    /** Answers photoBtn's picker with the image's file Uri. */
    private void pick(File image) {
        // photoBtn must ask for ACTION_GET_CONTENT with REQUEST_IMAGE. The picker intent is then
        // cleared, so a later getNextStartedActivity returns LiveActivity or null rather than the
        // picker.
        activity.findViewById(R.id.photoBtn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(ScanCodeActivity.REQUEST_IMAGE, picker.requestCode);
        shadow.clearNextStartedActivities();
        // Delivers RESULT_OK with the file Uri as if the picker returned; idling runs any decode
        // work posted to the main thread.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG holding text as a QR code, or a blank one when text is null. */
    private File image(String text) throws Exception {
        int size = 240;
        // BitMatrix(size) is a 240 by 240 square with no bits set, so the blank image comes out
        // all white.
        BitMatrix matrix = text == null ? new BitMatrix(size) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // Set modules become black and unset ones white; both the image and the matrix are
                // addressed as column x, row y.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file;
    }
}
