package com.zalsaza.live;

/**
 * Test-only view into the engine stand-in (libZalsaZaLive): a task the engine queued leaves no
 * other trace when TaskQueue runs it, nor does a camera frame or a server record request the
 * engine takes.
 */
final class EngineProbe {
    static native long lastTaskRun();

    static native long framesPushed();

    static native int recordUids();
}
