package com.lanlevel.anrchecker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main class of Anr checker library
 */
public class AnrChecker {
    // configurable properties
    public final int mCheckInterval;
    public final int mCheckTimeout;
    private final int mHealthPositiveCheckTimeout;
    public final LogLevel mLogLevel;
    public final boolean mUseAutoKilling;

    // internal fields
    private final CheckerLogger mLogger;
    private final ExecutorService mExecutorService;
    private final CheckerLifecycleObserver mLifecycleObserver;
    private final TestLoop mTestLoop;

    public AnrChecker(int checkInterval, int checkTimeout, int healthPositiveCheckTimeout, int logLevel, boolean useAutoKilling) {
        // initialize configurable properties
        mCheckInterval = checkInterval;
        mCheckTimeout = checkTimeout;
        mHealthPositiveCheckTimeout = healthPositiveCheckTimeout;
        // Any value other than 0 or 1 logs an error and falls back to Production.
        mLogLevel = getLogLevelFromInt(logLevel);
        mUseAutoKilling = useAutoKilling;
        // initialize internal properties
        mLogger = new CheckerLogger(mLogLevel);
        mExecutorService = Executors.newSingleThreadExecutor();
        mLifecycleObserver = new CheckerLifecycleObserver();

        // The loop reads the pause flag through this getter each cycle instead of holding the
        // observer itself.
        mTestLoop = new TestLoop(mCheckInterval,
                mCheckTimeout,
                mHealthPositiveCheckTimeout,
                mLogger,
                mLifecycleObserver::getWasPause,
                this::handleTestStarted,
                this::handleTestLoopState,
                this::handleTestResult);

        mLogger.log(LogLevel.Production, "Created");
    }

    public void start() {
        // The executor has a single thread, so a second submission would wait for the first loop
        // to end.
        // Holding the loop's lock keeps the loop from moving to Stopped between the check and the
        // switch to Running.
        synchronized (mTestLoop) {
            if (mTestLoop.getState() == TestLoopState.Stopped) {
                mLogger.log(LogLevel.Production, "Calling start of test cycle");
                // The loop is submitted only from the Stopped state; any other state just switches
                // back to Running, so a loop that is still winding down after stop is reused rather
                // than a second one being queued. Running is set before the loop's thread begins,
                // so a stop made right after start is not lost.
                mTestLoop.resume();
                mExecutorService.execute(mTestLoop);
            }
            else {
                mLogger.log(LogLevel.Production, "Calling resume of test cycle");
                mTestLoop.resume();
            }
        }
    }

    public void stop() {
        mLogger.log(LogLevel.Production, "Calling stop of test cycle");
        mTestLoop.stop();
    }

    /*
        This method just simulates ANR. Don't use this in real app
    */
    public void generateTestANR() {
        mLogger.log(LogLevel.Debug, "Test ANR generation started");
        mLogger.log(LogLevel.Debug, "Generating locked thread");
        TestAnrGenerator testAnrGenerator = new TestAnrGenerator(mTestLoop);
        testAnrGenerator.run();
        mLogger.log(LogLevel.Debug,"Test ANR is ready. Waiting for report");
    }

    private LogLevel getLogLevelFromInt(int logLevel) {
        switch (logLevel) {
            case 0: return LogLevel.Debug;
            case 1: return LogLevel.Production;
        }

        // mLogger is not created yet when this is called from the constructor
        new CheckerLogger(LogLevel.Production).logError("Unknown log level");
        return LogLevel.Production;
    }

    private void handleTestStarted() {
        // The pause flag is cleared at the start of every check, so a failure is excused only by a
        // lifecycle change seen during that same check.
        mLifecycleObserver.reset();
    }

    private void handleTestLoopState(TestLoopState state) {
        switch (state) {
            case Running: {
                /*
                    We need to observe app lifecycle state only when TestLoop running. And we will
                    remove our observer when stop is called even if our thread still running for
                    some time
                */
                mLifecycleObserver.registerLifecycleObserver();
                break;
            }
            case StopCalled: {
                // The observer is removed as soon as stop is requested, even though the loop
                // thread may still finish its current check.
                mLifecycleObserver.unregisterLifecycleObserver();
                break;
            }
        }

        mLogger.log(LogLevel.Debug, "Test loop in state: " + state);
    }

    private void handleTestResult(boolean testResult) {
        if (testResult) {
            mLogger.log(LogLevel.Debug, "Anr check passed");
        } else {
            // A failure is reported here only after the loop's extra health-check wait has also
            // run out.
            mLogger.log(LogLevel.Debug,"Anr check failed in timeout " + mCheckTimeout + " ms.");
            handleTestFail();
        }
    }

    private void handleTestFail() {

        mLogger.logThreadsState();

        // With auto killing on, thread states are logged first so the report exists before the
        // process ends.
        if (mUseAutoKilling) killApp();
    }

    private void killApp() {
        mLogger.log(LogLevel.Debug, "App killing");
        android.os.Process.killProcess(android.os.Process.myPid());
        // Exit follows killProcess in case the process is still running after that call.
        System.exit(0);
    }
}
