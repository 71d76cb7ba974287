/*
 * Base class for players that holds the task id, a running flag, the last status and three
 * optional callback handlers. Subclasses call setAndSendStatus to store a status and pass it to
 * both the status handler and the manager handler. stopPlayback, pause and resume do nothing here
 * and are meant to be overridden. mRunning starts as null, so a subclass must assign it before
 * isRunning is called.
 */
package com.zalsaza.live.file;

import com.zalsaza.live.utils.YCLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class IPlayer {
    public long idx = 0;   // 播放或下载任务id
    public AtomicBoolean mRunning = null;
    // public interfaces
    public IPlayerStatusUpdate mPlayerStatusUpdateHandler = null;
    public IProgressUpdate mProgressUpdateHandler = null;
    public IPlayerManagerUpdate mPlayerManagerUpdateHandler = null;
    /**
     * Last status passed to setAndSendStatus.
     */
    public int mPlaybackStatus;

    public final static int STATUS_IDLE = 0;
    public final static int STATUS_START = 1;
    public final static int STATUS_STOP = 2;
    public final static int STATUS_PLAYBACK_FINISHED = 3;
    /**
     * Status codes stored in mPlaybackStatus and sent to both handlers.
     */
    public final static int STATUS_RELEASE_ME = 100;
    public final static int STATUS_ERROR = 101;

    /**
     * Means no error, kept apart from the failure codes -1 to -4.
     */
    public final static int ERROR_NO_ERROR = -100;
    public final static int ERROR_OPEN_FILE_FAIL = -1;
    public final static int ERROR_AUDIOENGINE_ERROR = -2;
    public final static int ERROR_STUDIO_REPLAY_PREPARE_ERROR = -3;
    public final static int ERROR_STUDIO_PLAYBACK_ERROR = -4;


    public interface IProgressUpdate {
        public void onProgressUpdate(long idx, int progress, int iTime);
    }

    public interface IDownloadStatusUpdate {
        public void onDownloadStatusUpdate(long idx, int status);
    }

    public interface IPlayerStatusUpdate {
        public void onStatusUpdate(long idx, int status, int errorCode);
    }

    /**
     * The setters simply replace the handler, and null turns that notification off.
     */
    public void setStatusUpdateHandler(IPlayerStatusUpdate handler) {
        mPlayerStatusUpdateHandler = handler;
    }

    public void setProgressUpdateHandler(IProgressUpdate handler) {
        mProgressUpdateHandler = handler;
    }

    public void setPlayerManagerUpdateHandler(IPlayerManagerUpdate handler) {
        mPlayerManagerUpdateHandler = handler;
    }

    public interface IPlayerManagerUpdate {
        public void onUpdate(long idx, int status, int errorCode);
    }

    public void stopPlayback() {

    }

    public void pause() {

    }

    public void resume() {

    }


    public long getIndex() {
        return this.idx;
    }

    /**
     * Throws NullPointerException if a subclass never assigned mRunning.
     */
    public boolean isRunning() {
        return mRunning.get();
    }

    /**
     * Handlers run synchronously on the calling thread; for FilePlayer this can be the native
     * callback thread. Both handlers receive the same idx, status and error code, status handler
     * first.
     */
    public void setAndSendStatus(int status, int iErrorCode) {
        YCLog.debug(this, "status change " + status);
        mPlaybackStatus = status;
        if (mPlayerStatusUpdateHandler != null)
            mPlayerStatusUpdateHandler.onStatusUpdate(idx, status, iErrorCode);
        if (mPlayerManagerUpdateHandler != null)
            mPlayerManagerUpdateHandler.onUpdate(idx, status, iErrorCode);
    }

    /**
     * Only logs and releases nothing.
     */
    public void releasePlayer() {
        YCLog.debug(this, "Relase Handler and HandlerThread thread");
    }
}
