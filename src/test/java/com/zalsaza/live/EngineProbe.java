package com.zalsaza.live;

/**
 * Test-only view into the engine stand-ins (libZalsaZaLive, libmainframe): what the Java side
 * handed the engine that leaves no other trace there (a queued task run, camera frames pushed, an
 * invoke's payload, the audio effects, the app state), and which buffer a linked stream is
 * rendered into.
 */
public final class EngineProbe {
    /**
     * The last queued task the engine ran.
     */
    static native long lastTaskRun();

    /**
     * How many camera frames the Java side pushed to the engine.
     */
    static native long framesPushed();

    /** The RenderFrameBuffer linked to the stream, which the engine renders it into; else null. */
    public static native Object bufferLinkedTo(long groupId, long streamId);

    /** The payload ChannelSession.handleInvoke last sent with this event type; else null. */
    static native byte[] lastInvoke(int evtType);

    /** Playback mode, reverb, voice changer (1 on), virtual mic volume, reverb mode, semitone. */
    static native int[] audioEffects();

    /** The app state SysStatusManager last reported: 1 foreground, 0 background, -1 none. */
    public static native int lastAppState();
}
