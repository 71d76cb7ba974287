package com.privonix.platform;

/**
 * Background tasks of the platform layer; they run on the SDK's shared pool
 * (com.zalsaza.live.utils.ThreadPool).
 */
public class ThreadPool {
    private static final ThreadPool sInstance = new ThreadPool();

    public static ThreadPool getInstance() {
        return sInstance;
    }

    public void addTask(Runnable task) {
        com.zalsaza.live.utils.ThreadPool.asyncRun(task);
    }
}
