package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;
import java.util.function.Supplier;

/*
    Test loop runs on its own thread; the owning AnrChecker keeps it as a Runnable
*/
public class TestLoop implements Runnable {

    private final CheckerLogger mLogger;
    private final Handler mHandler;
    /**
     * The thread is captured when the constructor runs, not when run() starts; it serves only as
     * the lock object for the timed waits below.
     */
    private final Thread mCurrentThread;

    // variables that comes from parent object
    private final int mCheckInterval;
    private final int mCheckTimeout;
    private final int mHealthPositiveCheckTimeout;

    private final Supplier<Boolean> mLifecycleStateGetter;
    private final TestLoopSimpleCallback mStartTestCallback;
    private final Consumer<TestLoopState> mTestLoopStateCallback;
    private final Consumer<Boolean> mTestResultCallback;

    // variables that change in this object
    private TestLoopState mLoopState;

    public TestLoop (
            int checkInterval,
            int checkTimeout,
            int healthPositiveCheckTimeout,
            CheckerLogger logger,
            Supplier<Boolean> lifecycleStateGetter,
            TestLoopSimpleCallback startTestCallback,
            Consumer<TestLoopState> testLoopStateCallback,
            Consumer<Boolean> testResultCallback) {

        mCheckInterval = checkInterval;
        mCheckTimeout = checkTimeout;
        mHealthPositiveCheckTimeout = healthPositiveCheckTimeout;
        mLifecycleStateGetter = lifecycleStateGetter;
        mStartTestCallback = startTestCallback;
        mTestLoopStateCallback = testLoopStateCallback;
        mTestResultCallback = testResultCallback;

        mLoopState = TestLoopState.Stopped;
        mLogger = logger;
        mHandler = new Handler(Looper.getMainLooper());
        // Waiting on this object while holding its monitor makes each wait a plain timed sleep
        // that nothing here notifies early.
        mCurrentThread = Thread.currentThread();
    }

    public synchronized TestLoopState getState() { return mLoopState; }

    @Override
    public void run()  {
        // The owner sets Running before it submits the loop.
        // The loop exits only after handleStopCall moves StopCalled to Stopped, so a stop takes
        // effect at the end of the current cycle.
        while (mLoopState != TestLoopState.Stopped) {
            try {
                // wait for the check interval
                synchronized (mCurrentThread) { mCurrentThread.wait(mCheckInterval); }

                mStartTestCallback.invoke();
                Test test = new Test(mCheckTimeout, mHandler, mLogger);

                test.run();
                handleTestResult(test);

                // This runs after the result is delivered, so a check already under way is always
                // completed and reported.
                handleStopCall();

            } catch(InterruptedException e) {
                mLogger.log(LogLevel.Production, e.getMessage());
            }
        }
    }

    public synchronized void stop() {
        // Stop is ignored unless the loop is Running, so repeated stop calls change nothing.
        if (mLoopState != TestLoopState.Running)
            return;

        setLoopState(TestLoopState.StopCalled);
    }

    public synchronized void resume() {
        // Resume sets Running with no state check, which can cancel a pending StopCalled before
        // the loop sees it.
        setLoopState(TestLoopState.Running);
    }

    private void setLoopState(TestLoopState loopState) {
        mLoopState = loopState;
        // The callback runs on the caller's thread, inside the lock when reached from stop or
        // resume.
        mTestLoopStateCallback.accept(mLoopState);
    }

    private void handleTestResult(Test test) {
        // A lifecycle change counts as a pass, since pausing or resuming can delay the main thread
        // without a real ANR.
        if (test.isTestSuccessful() || mLifecycleStateGetter.get()) {
            mTestResultCallback.accept(true);
        } else {
            try {
                mLogger.log(LogLevel.Debug, "Anr detected");
                // sleep to gain additional time to test app frozen state
                synchronized (mCurrentThread) {
                    // The check gets a second chance: the result is read again after this extra
                    // wait.
                    mCurrentThread.wait(mHealthPositiveCheckTimeout);

                    mLogger.log(LogLevel.Debug, "Anr health check passed");

                    boolean result = true;
                    /*
                    Report a failure only if the test still hasn't passed and no lifecycle
                    change happened meanwhile
                    */
                    if (!test.isTestSuccessful() && !mLifecycleStateGetter.get()) {
                        result = false;
                    }

                    mTestResultCallback.accept(result);
                }

            } catch(InterruptedException e) {
                mLogger.log(LogLevel.Production, e.getMessage());
            }
        }
    }

    private void handleStopCall() {
        // The lock is taken only once StopCalled is seen, as a test ANR holds it for good; the state
        // is read again under it, so a resume made meanwhile is not overwritten.
        if (mLoopState != TestLoopState.StopCalled) return;
        synchronized (this) {
            if (mLoopState == TestLoopState.StopCalled) {
                setLoopState(TestLoopState.Stopped);
            }
        }
    }
}
