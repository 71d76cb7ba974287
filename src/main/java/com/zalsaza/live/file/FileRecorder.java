/*
 * Records audio to a file through a native recorder. Because the start and stop flags are static,
 * only one recording at a time is accepted across all instances. startRecordToFile claims sStart
 * and creates and starts the recorder on a ThreadPool thread. Native code then reports volume,
 * elapsed time and the stop event through static callbacks, which this instance relays to the
 * listener. stopRecordToFile claims sStop, stops and releases the recorder on a worker thread,
 * clears both flags, waits one second and then reports RECORDER_STOPPED with the file name on the
 * main thread.
 */
package com.zalsaza.live.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsaza.live.AudioRecPermissionDet;
import com.zalsaza.live.utils.ThreadPool;
import com.zalsaza.live.utils.YCLog;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileRecorder {

    /**
     * Event codes passed as the first argument of onRecordEvent.
     */
    public final static int RECORDER_STOPPED = 0;
    public final static int RECORDER_STARTED = 1;
    /**
     * Sent from setStop when the native recorder reports that it stopped on its own.
     */
    public final static int RECORDER_FULL = 2;
    public static final String VOICE_EXT = ".aud";
    /**
     * Passed to onError when the native start call returns -960.
     */
    public final static int ERROR_INIT_RECORD_DEVICE = 401;

    /**
     * Native recorder handle, set by doStartRecord and used by doStopRecord to stop and release.
     */
    private long mCtx = 0;

    /**
     * Lets worker and native threads post listener callbacks onto the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * True from an accepted startRecordToFile until the stop worker clears it; being static, it
     * blocks a second recording from any instance.
     */
    private static final AtomicBoolean sStart = new AtomicBoolean();
    /**
     * Set while a stop is in progress, so a second stopRecordToFile during that time is ignored.
     */
    private static final AtomicBoolean sStop = new AtomicBoolean();
    private IRecordLocalFileListener mCb = null;
    /**
     * Created on the first recordPermission call and reused afterwards.
     */
    private static AudioRecPermissionDet mRecPermissionDeter = null;

    private int mUid = 0;
    /**
     * Defaults to 60 * 1000, and is read when the worker thread creates the native recorder.
     */
    private int mMaxDuration = 60 * 1000;
    /**
     * Written only by the native stop event, so it stays 0 until one arrives.
     */
    private int mRecDuration = 0;
    private String mFilename; //音频文件路径

    private int mStopReason = 0;

    public static boolean recordPermission(Context context) {
        if (mRecPermissionDeter == null) {
            mRecPermissionDeter = new AudioRecPermissionDet();
        }

        boolean typeOne = mRecPermissionDeter.IsRecordPermitCase0(context);
        boolean typeTwo = mRecPermissionDeter.IsRecordPermitCase1();
        // Permission counts as granted only when both checks pass.
        return (typeOne && typeTwo);
    }

    public void setMaxDuration(int maxDuration) {
        // -1 means no limit and is stored as Integer.MAX_VALUE; every other value, including 0 and
        // negatives, is stored unchanged.
        if (maxDuration == -1) {
            mMaxDuration = Integer.MAX_VALUE;
            return;
        }

        mMaxDuration = maxDuration;
    }

    public int getRecDuration() {
        return mRecDuration;
    }

    public static boolean isRecordStarted() {
        return sStart.get();
    }

    public interface IRecordLocalFileListener {
        void onError(int ret);

        void onVolumeUpdate(int volume);

        void onRecordTimeUpdate(int iTime);

        void onRecordStopTime(int iTime);

        void onRecordEvent(int event, int uid, int create_id, String filename);
    }

    //called from jni
    private static void postAudioRecorderProcessEvent(Object recorderInstance, int iElapsedTime, float fVol) {
        FileRecorder recorder = (FileRecorder) recorderInstance;
        if (recorder != null) {
            // Volume is posted before elapsed time, so the main thread receives them in that
            // order.
            recorder.updateVolume(fVol);
            recorder.updateRecordTime(iElapsedTime);
        }
    }

    //called from jni
    private static void postAudioRecorderStopEvent(Object recorderInstance, int iReason, int iDuration) {
        FileRecorder recorder = (FileRecorder) recorderInstance;

        if (recorder != null) {
            // The stop time is posted to the main thread, but setStop calls the listener directly
            // on the native thread. RECORDER_FULL can therefore arrive before onRecordStopTime.
            recorder.updateRecordStopTime(iDuration);
            recorder.setStop(iReason, iDuration);
        }
    }

    private void setStop(int errCode, int duration) {
        YCLog.debug(this, "SetStop errCode %d duration %d", errCode, duration);
        mStopReason = errCode;
        mRecDuration = duration;

        if (mCb != null) {
            // The create_id is -1 and the file name is empty; the real name is delivered later
            // with RECORDER_STOPPED.
            mCb.onRecordEvent(RECORDER_FULL, mUid, -1, "");
        }
    }

    private void updateVolume(final float volume) {
        YCLog.debug(this, "Update volume " + volume);
        if (mCb != null) {
            {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The volume is scaled by 100 and truncated, for example 0.437 becomes 43.
                        mCb.onVolumeUpdate((int) (volume * 100));
                    }
                });
            }
        }
    }

    private void updateRecordTime(final int timeVal) {
        YCLog.debug(this, "Update RecordTime " + timeVal);
        if (mCb != null) {
            {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCb.onRecordTimeUpdate(timeVal);
                    }
                });
            }
        }
    }

    private void updateRecordStopTime(final int timeVal) {
        YCLog.debug(this, "Update Stop Time " + timeVal);
        if (mCb != null) {
            {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCb.onRecordStopTime(timeVal);
                    }
                });
            }
        }
    }

    public void startRecordToFile(final int uid, final String filename, final IRecordLocalFileListener cb) {

        // When any recording is already active this call does nothing, and the listener gets no
        // callback.
        if (sStart.compareAndSet(false, true)) {
            YCLog.debug(this, "Start Record To File " + filename);
            // The fields are set before the async start, so a stop issued meanwhile can read the
            // file name, listener and uid.
            mCb = cb;
            mUid = uid;
            mFilename = filename;
            ThreadPool.asyncRun(new Runnable() {
                @Override
                public void run() {
                    doStartRecord(uid, filename, cb);
                }
            });
        }

    }

    public void stopRecordToFile(final String path) {
        // Ignored unless a recording was started and no stop is already running.
        if (sStart.get() && sStop.compareAndSet(false, true)) {
            ThreadPool.asyncRun(new Runnable() {
                @Override
                public void run() {
                    // The returned name is mFilename from the start call; path is only logged.
                    final String finalFileName = doStopRecord(path);
                    // This recording's listener and uid, taken before a new start can set others.
                    final IRecordLocalFileListener cb = mCb;
                    final int uid = mUid;
                    // Both flags are cleared before the one-second sleep, so a new recording may
                    // start during the wait.
                    sStart.set(false);
                    sStop.set(false);
                    SystemClock.sleep(TimeUnit.SECONDS.toMillis(1));
                    if (cb != null) {
                        sMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from the listener is swallowed here, so it cannot
                                // escape the main-thread runnable.
                                try {
                                    cb.onRecordEvent(RECORDER_STOPPED, uid, -1, finalFileName);
                                } catch (Throwable t) {
                                }
                                YCLog.debug(this, "STOP RECORD " + finalFileName);
                            }
                        });
                    }
                }
            });
        }
    }

    private void doStartRecord(final int uid, String filename, final IRecordLocalFileListener cb) {
        // The path is encoded with the platform default charset, and the current mMaxDuration and
        // uid are handed to the native recorder.
        mCtx = MediaJobAudioRecorderCreate(this, filename.getBytes(), mMaxDuration, uid);
        // 启动录音
        int result = MediaJobAudioRecorderStart(mCtx);
        // On -960, onError runs on this worker thread rather than the main thread. sStart stays
        // true, so stopRecordToFile is still what clears it.
        if (result == -960) {
            if (mCb != null) {
                mCb.onError(ERROR_INIT_RECORD_DEVICE);
            }
        } else if (cb != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onRecordEvent(RECORDER_STARTED, uid, -1, "");
                }
            });
        }
    }

    private String doStopRecord(String path) {
        YCLog.debug(this, "Stop Recorder To File %s", path);
        // The recorder is stopped before its handle is released.
        MediaJobAudioRecorderStop(mCtx);
        MediaJobAudioRecorderRelease(mCtx);
        return mFilename;
    }

    /**
     * Keeps only the part after the last File.separatorChar and appends it to rootDir, which
     * therefore needs its own trailing separator. For example, rootDir "/rec/" and filename
     * "a/b/c.aud" give "/rec/c.aud", while a null filename gives rootDir alone.
     */
    public static String getVoicePath(String rootDir, String filename) {
        if (filename == null) {
            filename = "";
        } else {
            int index = filename.lastIndexOf(File.separatorChar);
            if (index != -1) {
                filename = filename.substring(index + 1);
            }
        }

        return rootDir + filename;
    }

    private native long MediaJobAudioRecorderCreate(Object obj, byte[] filePath, int maxDuration, int uid);

    private native int MediaJobAudioRecorderGetRecordDuration(long ctx);

    private native int MediaJobAudioRecorderRelease(long ctx);

    private native int MediaJobAudioRecorderStart(long ctx);

    private native int MediaJobAudioRecorderStop(long ctx);

}
