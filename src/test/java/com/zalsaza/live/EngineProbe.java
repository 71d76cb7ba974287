package com.zalsaza.live;

/**
 * Test-only view into the engine stand-in (libZalsaZaLive): a task the engine queued leaves no
 * other trace when TaskQueue runs it, and a linked stream none until the engine renders it.
 */
public final class EngineProbe {
    static native long lastTaskRun();

    /** The RenderFrameBuffer linked to the stream, which the engine renders it into; else null. */
    public static native Object bufferLinkedTo(long groupId, long streamId);
}
