package com.zalsaza.live.video;

import com.zalsaza.live.MediaInvoke;
import com.zalsaza.live.YCMedia;

import java.util.ArrayList;

/**
 * Tells when a view starts and ends playing a stream and which frames it drew, to the view's
 * listener and to the engine (YCMedia.onViewPlayEventNotify and onVideoRenderNotify). A play
 * starts at the first frame drawn after Init or EndPlay. Drawn frames go to the engine in batches,
 * at most one a second, and the rest when the play ends. DrawNotify is called on the thread that
 * draws, and the listener is called on it.
 */
public class PlayNotify {
    /** Event types sent with onViewPlayEventNotify. */
    public static final int kViewPlayStart = 1;
    public static final int kViewPlayEnd = 2;

    private static final long kRenderReportIntervalMs = 1000;

    public interface PlayListner {
        /** The first frame of the stream was drawn. */
        void onPlayStart(long groupId, long streamId);

        /** A frame was drawn; frameCount counts the frames of this play, from 1. */
        void onFrameDrawn(long groupId, long streamId, long frameCount);

        /** The play ended (unlinked or released) after frameCount frames. */
        void onPlayEnd(long groupId, long streamId, long frameCount);
    }

    private PlayListner mListner;
    private boolean mInited = false;
    private long mGroupId = 0;
    private long mStreamId = 0;
    private boolean mPlaying = false;
    private long mFrameCount = 0;
    private long mLastReportTime = 0;
    /**
     * Frames drawn since the last batch. A new list takes its place when a batch goes to the
     * engine, so a sent list is not touched again here.
     */
    private ArrayList<MediaInvoke.VideoRenderNotify> mRendered = new ArrayList<MediaInvoke.VideoRenderNotify>();

    /**
     * Pending frames are dropped, not sent; the ids and listener stay as they are.
     */
    public synchronized void Init() {
        mInited = true;
        mPlaying = false;
        mFrameCount = 0;
        mRendered.clear();
    }

    /** Ends the play as EndPlay(true) does; later frames are not reported. */
    public void Release() {
        // EndPlay takes the lock itself, so it runs before the lock here. It still reports to the
        // listener that is about to be cleared.
        EndPlay(true);
        synchronized (this) {
            mInited = false;
            mListner = null;
        }
    }

    public synchronized void setPlayListner(PlayListner listner) {
        mListner = listner;
    }

    public synchronized void setVideoIds(long groupId, long streamId) {
        mGroupId = groupId;
        mStreamId = streamId;
    }

    /**
     * Ends the current play, so the next frame drawn starts a new one. The frames not yet reported
     * go to the engine; the end itself is reported only with notify, and only if a frame was drawn.
     */
    public void EndPlay(boolean notify) {
        ArrayList<MediaInvoke.VideoRenderNotify> rendered = null;
        boolean ended;
        long groupId, streamId, frameCount;
        PlayListner listner;
        synchronized (this) {
            // A play with no frame drawn reports no end, since only DrawNotify sets mPlaying.
            ended = notify && mPlaying;
            groupId = mGroupId;
            streamId = mStreamId;
            frameCount = mFrameCount;
            listner = mListner;
            if (!mRendered.isEmpty()) {
                rendered = mRendered;
                mRendered = new ArrayList<MediaInvoke.VideoRenderNotify>();
            }
            mPlaying = false;
            mFrameCount = 0;
        }
        // The engine and listener are called outside the lock, so a listener may call back into
        // this object.
        if (rendered != null) {
            YCMedia.getInstance().onVideoRenderNotify(rendered);
        }
        if (ended) {
            YCMedia.getInstance().onViewPlayEventNotify(groupId, streamId, kViewPlayEnd, YCMedia.getTickCount());
            if (listner != null) {
                listner.onPlayEnd(groupId, streamId, frameCount);
            }
        }
    }

    /** Called once for each frame the view has drawn. */
    public void DrawNotify() {
        ArrayList<MediaInvoke.VideoRenderNotify> rendered = null;
        boolean started = false;
        long groupId, streamId, frameCount;
        long now = YCMedia.getTickCount();
        PlayListner listner;
        synchronized (this) {
            // Before Init or after Release, frames are neither counted nor reported.
            if (!mInited) {
                return;
            }
            if (!mPlaying) {
                mPlaying = true;
                started = true;
                // The first batch is timed from the start of the play.
                mLastReportTime = now;
            }
            groupId = mGroupId;
            streamId = mStreamId;
            frameCount = ++mFrameCount;
            listner = mListner;
            mRendered.add(new MediaInvoke.VideoRenderNotify(groupId, streamId, frameCount, now));
            // E.g. with a frame every 33 ms from 0, the frame at 1023 ms closes a batch of 32
            // frames.
            if (now - mLastReportTime >= kRenderReportIntervalMs) {
                rendered = mRendered;
                mRendered = new ArrayList<MediaInvoke.VideoRenderNotify>();
                mLastReportTime = now;
            }
        }
        // The start goes out before any batch holding frames of this play.
        if (started) {
            YCMedia.getInstance().onViewPlayEventNotify(groupId, streamId, kViewPlayStart, now);
            if (listner != null) {
                listner.onPlayStart(groupId, streamId);
            }
        }
        if (rendered != null) {
            YCMedia.getInstance().onVideoRenderNotify(rendered);
        }
        if (listner != null) {
            listner.onFrameDrawn(groupId, streamId, frameCount);
        }
    }
}
