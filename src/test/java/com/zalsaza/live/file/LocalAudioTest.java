/*
 * Drives FileRecorder, FilePlayer, ThreadPool and AudioFilePlayer under Robolectric and turns
 * every listener or handler report into one string in events. Engine callbacks are made through
 * engineCalls with the arguments the engine would pass. Each test then compares events with the
 * exact expected list, so the content, the order and the absence of extra reports are all checked.
 * Reports posted to the main looper only run while awaitEvents idles it, so each wait gives the
 * number of entries that must exist before the test goes on.
 */
package com.zalsaza.live.file;

import static com.zalsaza.live.TestSupport.await;
import static com.zalsaza.live.TestSupport.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsaza.live.AudioFilePlayer;
import com.zalsaza.live.utils.MediaFileUtil;
import com.zalsaza.live.utils.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice clips recorded and played through the engine, and music played beside the channel.
 * The test plays the engine's part by calling the callbacks the engine calls.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAudioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized so that appends from callback threads and the test's reads of size and contents
     * don't interleave; the assertions compare the whole list, so any extra report, such as an
     * error, fails the test.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void loadEngine() {
        // Called before every test; loading the same library again in one class loader does
        // nothing.
        System.loadLibrary("ZalsaZaLive");
    }

    /** Runs the main looper until the events hold n entries or five seconds have passed. */
    private void awaitEvents(int n) throws InterruptedException {
        // Deadline of 5000 ms; on timeout the loop just ends and the assertion that follows shows
        // what is missing.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper runs callbacks posted to it; without this, reports queued
            // there never reach events and every wait times out.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void recorderReportsStartProgressAndStop() throws Exception {
        String path = new File(tmp.getRoot(), "voice.aud").getPath();
        FileRecorder recorder = new FileRecorder();
        // Uid 42 comes back in every recorder event, and the file name comes back only on the
        // stopped event.
        recorder.startRecordToFile(42, path, new FileRecorder.IRecordLocalFileListener() {
            public void onError(int ret) { events.add("error " + ret); }
            public void onVolumeUpdate(int volume) { events.add("volume " + volume); }
            public void onRecordTimeUpdate(int iTime) { events.add("time " + iTime); }
            public void onRecordStopTime(int iTime) { events.add("stopTime " + iTime); }
            public void onRecordEvent(int event, int uid, int createId, String filename) {
                events.add("event " + event + " " + uid + " " + filename);
            }
        });
        // The first report is the started event, with uid 42 and an empty file name.
        awaitEvents(1);
        assertTrue(FileRecorder.isRecordStarted());

        // A progress callback at 1200 ms with level 0.5: the listener sees volume 50 (0.5 scaled
        // by 100) and then time 1200, so the wait is for three entries.
        engineCalls(FileRecorder.class, null, "postAudioRecorderProcessEvent", recorder, 1200, 0.5f);
        awaitEvents(3);
        // The stop callback with 1 and 60000 gives the RECORDER_FULL event and then stopTime
        // 60000, five entries in all; getRecDuration then returns that duration.
        engineCalls(FileRecorder.class, null, "postAudioRecorderStopEvent", recorder, 1, 60000);
        awaitEvents(5);
        assertEquals(60000, recorder.getRecDuration());

        // Only the explicit stop reports RECORDER_STOPPED with the path, and it clears
        // isRecordStarted.
        recorder.stopRecordToFile(path);
        awaitEvents(6);
        assertEquals(Arrays.asList(
                "event " + FileRecorder.RECORDER_STARTED + " 42 ",
                "volume 50",
                "time 1200",
                "event " + FileRecorder.RECORDER_FULL + " 42 ",
                "stopTime 60000",
                "event " + FileRecorder.RECORDER_STOPPED + " 42 " + path), events);
        assertFalse(FileRecorder.isRecordStarted());
    }

    /** A listener that notes the recorder events it gets under the name given. */
    private FileRecorder.IRecordLocalFileListener listener(final String name) {
        return new FileRecorder.IRecordLocalFileListener() {
            public void onError(int ret) { events.add(name + " error " + ret); }
            public void onVolumeUpdate(int volume) { }
            public void onRecordTimeUpdate(int iTime) { }
            public void onRecordStopTime(int iTime) { }
            public void onRecordEvent(int event, int uid, int createId, String filename) {
                events.add(name + " event " + event + " " + uid);
            }
        };
    }

    @Test
    public void clipsRecordedOneRightAfterAnotherEachReachTheirOwnListener() throws Exception {
        // Both clips share one recorder and one path, so only the listener passed to each start
        // tells their reports apart.
        String path = new File(tmp.getRoot(), "voice.aud").getPath();
        FileRecorder recorder = new FileRecorder();
        List<String> expected = new ArrayList<String>();
        // The second clip starts before the first one's stop event has come.
        for (int uid = 1; uid <= 2; uid++) {
            final String started = "clip" + uid + " event " + FileRecorder.RECORDER_STARTED + " " + uid;
            recorder.startRecordToFile(uid, path, listener("clip" + uid));
            // The stop waits until this clip's started report has arrived, so it can't overtake
            // the start.
            await(started, () -> events.contains(started));
            recorder.stopRecordToFile(path);
            // The stop is confirmed through the static flag and not through a report, so the next
            // start can begin while the previous stopped event is still on its way.
            await("stop", () -> !FileRecorder.isRecordStarted());
            expected.add(started);
            expected.add("clip" + uid + " event " + FileRecorder.RECORDER_STOPPED + " " + uid);
        }
        // Four reports are expected, two per clip.
        awaitEvents(expected.size());
        List<String> got = new ArrayList<String>(events);
        // Sorted because clip 1's stopped report may land after clip 2's started one; the check is
        // only that each report carries its own clip's name and uid.
        Collections.sort(expected);
        Collections.sort(got);
        assertEquals(expected, got);
    }

    @Test
    public void aRecorderTaskAskedForWhileFourRunRunsWhenOneEnds() throws Exception {
        // busy holds the first four tasks; only the task queued after them counts fifth down.
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch fifth = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            ThreadPool.asyncRun(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Queued while the four blocking tasks are still waiting.
        ThreadPool.asyncRun(fifth::countDown);
        // Releasing the blockers frees their threads; if the fifth task had not been kept, the
        // five-second wait would return false.
        busy.countDown();
        assertTrue(fifth.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void playerReportsStartProgressFinishAndStop() throws Exception {
        File clip = new File(tmp.getRoot(), "voice.aud");
        // A clip that has only a header: uid 42, codec 23, frame size 320, with its length patched
        // to 6000 ms below.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            MediaFileUtil.writeHead(out, 42, 23, 320);
        }
        MediaFileUtil.writeLength(clip.getPath(), 6000);

        // Index 3 comes back as idx in every status and progress report.
        FilePlayer player = new FilePlayer(3);
        player.setStatusUpdateHandler((idx, status, err) -> events.add("status " + idx + " " + status + " " + err));
        player.setProgressUpdateHandler((idx, progress, ms) -> events.add("progress " + idx + " " + progress + " " + ms));
        player.startPlayback(clip.getPath());
        // Event 1 at 1500 of 6000 ms: the progress handler gets 1500 * 100 / 6000 = 25 percent,
        // and the start status comes before it.
        engineCalls(FilePlayer.class, null, "postAudioPlayerEvent", player, 1, 1500, 0, 6000, 0, 0, 0);
        // Event 3 at 6000 of 6000 ms gives PLAYBACK_FINISHED.
        engineCalls(FilePlayer.class, null, "postAudioPlayerEvent", player, 3, 6000, 0, 6000, 0, 0, 0);
        player.stopPlayback();
        // The second stop reports nothing; the expected list holds exactly one STATUS_STOP.
        player.stopPlayback();

        int ok = IPlayer.ERROR_NO_ERROR;
        assertEquals(Arrays.asList(
                "status 3 " + IPlayer.STATUS_START + " " + ok,
                "progress 3 25 1500",
                "status 3 " + IPlayer.STATUS_PLAYBACK_FINISHED + " " + ok,
                "status 3 " + IPlayer.STATUS_STOP + " " + ok), events);
    }

    @Test
    public void musicEndReachesTheEndHandler() throws Exception {
        // newFile creates an empty file, and Open still returns true for it.
        File music = tmp.newFile("music.wav");
        AudioFilePlayer player = new AudioFilePlayer();
        player.SetPlayerEndHandle(() -> events.add("end"));
        assertTrue(player.Open(music.getPath()));
        player.Play();
        // The engine's end event runs the handler once.
        engineCalls(AudioFilePlayer.class, null, "postAudioFilePlayerEvent");
        // After Destroy and a cleared handler, the same event adds nothing, so events holds a
        // single end.
        player.Destroy();
        player.SetPlayerEndHandle(null);
        engineCalls(AudioFilePlayer.class, null, "postAudioFilePlayerEvent");

        assertEquals(Arrays.asList("end"), events);
    }
}
