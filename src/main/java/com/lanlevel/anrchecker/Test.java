package com.lanlevel.anrchecker;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
    One check of the main thread: a task posted to its handler has to run within the timeout
*/
public class Test {
    private final int mCheckTimeout;
    private final Handler mHandler;
    private final CheckerLogger mLogger;
    // counted down on the main thread, read from the loop's thread
    private final CountDownLatch mMainThreadAnswered = new CountDownLatch(1);

    /**
     * A Test is one-shot because its latch never goes back up, so each check needs a new Test.
     */
    public Test(int checkTimeout, Handler handler, CheckerLogger logger) {
        mCheckTimeout = checkTimeout;
        mHandler = handler;
        mLogger = logger;
    }

    public void run() throws InterruptedException {
        mLogger.log(LogLevel.Debug, "Posting test task to main thread");
        mHandler.post(mMainThreadAnswered::countDown);
        // returns as soon as the task ran, or after the timeout
        mMainThreadAnswered.await(mCheckTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * This is also true when the task ran after the timeout but before this call, because the
     * count stays at zero.
     */
    public boolean isTestSuccessful() {
        return mMainThreadAnswered.getCount() == 0;
    }
}
