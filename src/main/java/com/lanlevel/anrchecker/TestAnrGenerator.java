package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

/*
    Simulates an ANR: a locked thread keeps the monitor of the test loop and the main thread is made
    to wait for it. Interrupting the locked thread frees the main thread.
*/
public class TestAnrGenerator {
    private final TestLoop mTestLoop;

    public TestAnrGenerator(TestLoop testLoop) {
        mTestLoop = testLoop;
    }

    public void run() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The tests find this thread by its name in order to interrupt it, so renaming it breaks
        // them.
        Thread lockedThread = new Thread(() -> {
            synchronized (mTestLoop) {
                // posted only once the monitor is held, so the main thread blocks on it
                handler.post(mTestLoop::getState);
                try {
                    // Only an interrupt ends this loop. The monitor is held until then.
                    while (true) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // the monitor is released and the main thread goes on
                }
            }
        }, "AnrChecker locked thread");
        // As a daemon, a locked thread that is never interrupted does not keep the JVM from
        // exiting.
        lockedThread.setDaemon(true);
        lockedThread.start();
    }
}
