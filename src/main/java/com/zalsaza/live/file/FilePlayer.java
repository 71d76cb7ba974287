/*
 * Plays an audio file through a native player and turns its callbacks into the status and progress
 * notifications inherited from IPlayer. startPlayback first stops any running playback. It then
 * creates a native context from the path bytes, logs the total duration, starts playing and
 * announces STATUS_START. stopPlayback stops and releases that context only while mRunning is
 * true. Native code calls the static postAudioPlayerEvent with this player as an Object, which
 * forwards to onAudioPlayerEvent: playRet 1 reports progress and playRet 3 reports that playback
 * finished.
 */
package com.zalsaza.live.file;

import com.zalsaza.live.utils.YCLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class FilePlayer extends IPlayer {

    /**
     * Replaced on every startPlayback and passed to every native call; it is released only through
     * stopPlayback.
     */
    private long nativeCtxPointer; // 保存播放指针

    //called from jni
    private static void postAudioPlayerEvent(Object filePlayer, int playRet, int curTime, int beginTime, int endTime, int beginFIdx, int endFIdx,
                                             int reason) {
        // The native side must pass a FilePlayer here, since any other object makes the cast throw
        // ClassCastException.
        FilePlayer player = (FilePlayer) filePlayer;
        if (player != null) {
            player.onAudioPlayerEvent(playRet, curTime, beginTime, endTime, beginFIdx, endFIdx, reason);
        }
    }

    /**
     * mRunning is created here because IPlayer leaves it null, and isRunning needs it. No handler
     * can be set yet, so the initial STATUS_IDLE is only logged.
     */
    public FilePlayer(long idx) {
        YCLog.debug(this, "FilePlayer " + idx);
        this.idx = idx;
        mRunning = new AtomicBoolean(false);
        setAndSendStatus(STATUS_IDLE, ERROR_NO_ERROR);
    }

    private void onAudioPlayerEvent(int playRet, int curTime, int beginTime, int endTime, int beginFIndex, int endFIndex, int reason) {
        YCLog.debug(this, "OnAudioPlayerEvent %d %d %d %d %d %d %d", playRet, curTime, beginTime, endTime, beginFIndex, endFIndex, reason);
        if (playRet == 1) {
            if (mProgressUpdateHandler != null) {
                // Percent of endTime reached, truncated by the int cast; for example, curTime 1500
                // and endTime 6000 give 0.25 * 100 = 25.
                int progress = (int) (((float) curTime / endTime) * 100);
                mProgressUpdateHandler.onProgressUpdate(idx, progress, curTime);
            }
        } else if (playRet == 3) {
            YCLog.debug(this, "Status::Playback finished");
            // Finishing does not clear mRunning, so a later stopPlayback still stops and releases
            // the native context.
            setAndSendStatus(STATUS_PLAYBACK_FINISHED, ERROR_NO_ERROR);
        }
    }

    public boolean startPlayback(String filePath) {
        // A playback still running is stopped and its context released first.
        stopPlayback();
        mRunning.set(true);
        // getBytes() encodes the path with the platform default charset; the last argument is
        // passed to the bgm parameter as 0.
        nativeCtxPointer = MediaJobAudioPlayerCreate(this, filePath.getBytes(), 0);
        // The duration is only logged and is not stored.
        int totalDuration = MediaJobAudioPlayerGetTotalDuration(nativeCtxPointer);
        YCLog.debug(this, "Duration %d", totalDuration);
        // Plays from offset 0.
        MediaJobAudioPlayerPlay(0, 0, nativeCtxPointer);
        setAndSendStatus(STATUS_START, ERROR_NO_ERROR);
        return true;
    }

    @Override
    public void stopPlayback() {
        // The guard makes repeated calls harmless, because after the first stop mRunning is false.
        if (mRunning.get()) {
            YCLog.debug(this, "StopPlayback");
            // The player is stopped before its context is released, and STATUS_STOP is sent
            // afterwards.
            MediaJobAudioPlayerStop(nativeCtxPointer);
            MediaJobAudioPlayerRelease(nativeCtxPointer);
            mRunning.set(false);
            setAndSendStatus(STATUS_STOP, ERROR_NO_ERROR);
        }
    }

    private native long MediaJobAudioPlayerCreate(Object owner, byte[] filePath, int bgm);

    private native int MediaJobAudioPlayerGetTotalDuration(long ctx);

    private native int MediaJobAudioPlayerPause(long ctx);

    /**
     * 开始播放
     */
    private native int MediaJobAudioPlayerPlay(int playBackWay, int playOffsetInMs, long ctx);

    private native int MediaJobAudioPlayerReadUserData(long ctx);

    /**
     * 释放播放器
     */
    private native int MediaJobAudioPlayerRelease(long ctx);

    private native int MediaJobAudioPlayerResume(long ctx);

    private native int MediaJobAudioPlayerSeek(int position, long ctx);

    private native int MediaJobAudioPlayerSetAvailableFileLength(int readProgess, long ctx);

    /**
     * 停止播放
     */
    private native int MediaJobAudioPlayerStop(long ctx);

}
