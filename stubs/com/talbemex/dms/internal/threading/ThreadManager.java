/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.internal.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background threads of the SDK: a cached pool of daemon threads, created with the
 * manager and never shut down (idle threads end after a minute).
 */
public final class ThreadManager {

    private static volatile ThreadManager sInstance;

    private final ExecutorService executor;

    private ThreadManager() {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "dms-worker-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static ThreadManager getInstance() {
        ThreadManager instance = sInstance;
        if (instance == null) {
            synchronized (ThreadManager.class) {
                instance = sInstance;
                if (instance == null) {
                    instance = new ThreadManager();
                    sInstance = instance;
                }
            }
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
