package com.zalsaza.live;

/**
 * Test-only view into the engine stand-in (libZalsaZaLive): a task the engine queued leaves no
 * other trace when TaskQueue runs it.
 */
final class EngineProbe {
    static native long lastTaskRun();
}
