/*
 * Tests microphone detection under Robolectric's AudioRecord shadow. By default the shadow starts
 * and its reads fill the buffer, so permission is granted. ShadowAudioRecordNotStarting makes the
 * start fail, and setSource changes what reads return for one test. resetSource clears the source
 * after every test so it cannot leak into the next. Start failures go through
 * FileRecorder.recordPermission, while read failures call
 * AudioRecPermissionDet.IsRecordPermitCase1 directly.
 */
package com.zalsaza.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.zalsaza.live.file.FileRecorder;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

/** The microphone check: a recorder is set up, started and read from. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecPermissionDetTest {

    /** A microphone that refuses to start (held by another app, or no permission); reads deliver. */
    @Implements(AudioRecord.class)
    public static class ShadowAudioRecordNotStarting {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // AudioRecord.ERROR from the native start means the recorder never reaches the
            // recording state.
            return AudioRecord.ERROR;
        }

        @Implementation
        protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean isBlocking) {
            // Reads return the full requested size, so only the start can cause the denial.
            return sizeInBytes;
        }
    }

    @After
    public void resetSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void permittedWhenRecordingStartsAndDelivers() {
        assertTrue(FileRecorder.recordPermission(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(shadows = ShadowAudioRecordNotStarting.class)
    public void deniedWhenRecorderDoesNotStart() {
        assertFalse(FileRecorder.recordPermission(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void deniedWhenReadsFail() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Every read reports ERROR_INVALID_OPERATION, so no data ever arrives.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        assertFalse(new AudioRecPermissionDet().IsRecordPermitCase1());
    }

    @Test
    public void shortReadsAreToleratedThreeTimes() {
        final int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // The first three reads return half the requested size and later reads return all
                // of it; a true result shows that three short reads are allowed.
                return ++reads[0] <= 3 ? sizeInBytes / 2 : sizeInBytes;
            }
        });
        assertTrue(new AudioRecPermissionDet().IsRecordPermitCase1());

        // Starting at -1, the counter yields 0, 1, 2 and 3 on the next four reads, all short, and
        // reaches 4 only on the fifth, so four short reads must lead to a denial.
        reads[0] = -1;
        assertFalse(new AudioRecPermissionDet().IsRecordPermitCase1());
    }
}
