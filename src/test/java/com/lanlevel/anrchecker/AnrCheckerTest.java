/*
 * Drives a real AnrChecker under Robolectric, the main looper running on a thread of its own, and
 * judges it only by the lines it logs under the AnrChecker tag. Each test starts a checker, polls
 * the log with awaitLog and compares the places of lines to check their order. The main thread is
 * held either by the locked thread of TestAnrGenerator or by a posted task waiting on a latch.
 * tearDown interrupts the locked thread and stops the checker, so that the next test starts from a
 * free main thread.
 */
package com.lanlevel.anrchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AnrCheckerTest {
    /**
     * Passed as the second argument to AnrChecker and expected back in the failure line.
     */
    private static final int CHECK_TIMEOUT = 200;

    // a Debug checker left running by a test, stopped after it
    private AnrChecker mChecker;

    @After
    public void tearDown() throws Exception {
        // Interrupting the locked thread releases the monitor the main thread waits on.
        freeMainThread();
        if (mChecker != null) {
            // Cleared before stop, so the Stopped line awaited comes from this stop and not from
            // an earlier one.
            ShadowLog.clear();
            mChecker.stop();
            awaitLog("Test loop in state: Stopped");
        }
    }

    @Test
    public void startRunsPassingChecksEveryInterval() throws Exception {
        mChecker = startChecker(0, false);
        awaitLog("Anr check passed");
        // After the clear, a second pass line proves that checks repeat and are not a single run.
        ShadowLog.clear();
        awaitLog("Anr check passed");
        assertFalse(messages().stream().anyMatch(message -> message.startsWith("Anr check failed")));
    }

    @Test
    public void stopEndsLoopAfterCurrentCheckAndStartRunsItAgain() throws Exception {
        mChecker = startChecker(0, false);
        awaitLog("Anr check passed");
        mChecker.stop();
        int stopCalled = awaitLog("Test loop in state: StopCalled");
        int stopped = awaitLog("Test loop in state: Stopped");
        assertTrue(stopCalled < stopped);
        Thread.sleep(500);
        // Stopped being the last line means no check ran in the 500 ms after the loop ended.
        assertEquals(stopped + 1, messages().size());

        // a stop made before the loop's thread has begun still ends the loop
        ShadowLog.clear();
        mChecker.start();
        mChecker.stop();
        awaitLog("Test loop in state: Stopped");

        ShadowLog.clear();
        // The loop is Stopped here, so this start begins a new cycle rather than resuming.
        mChecker.start();
        awaitLog("Calling start of test cycle");
        awaitLog("Anr check passed");
    }

    @Test
    public void startWhileStopCalledResumesSameLoop() throws Exception {
        mChecker = startChecker(0, false);
        awaitLog("Anr check passed");
        // keep a check waiting on the main thread, so that the loop stays in StopCalled
        CountDownLatch hold = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> await(hold));
        // The check has now missed its timeout, and the loop stays busy until the held task ends.
        awaitLog("Anr detected");
        ShadowLog.clear();
        mChecker.stop();
        // Stop and start come while the loop is still StopCalled, so a resume is expected and no
        // Stopped line.
        mChecker.start();
        hold.countDown();

        awaitLog("Posting test task to main thread");
        List<String> messages = messages();
        assertTrue(messages.contains("Calling resume of test cycle"));
        assertFalse(messages.contains("Test loop in state: Stopped"));
    }

    @Test
    public void blockedMainThreadIsReportedWithEveryThreadState() throws Exception {
        mChecker = startChecker(0, false);
        awaitLog("Anr check passed");
        mChecker.generateTestANR();
        // The failure line must come after the detection line and before the thread dump.
        int failed = awaitLog("Anr check failed in timeout " + CHECK_TIMEOUT + " ms.");
        assertTrue(failed > awaitLog("Anr detected"));
        assertTrue(failed < awaitLog("Thread AnrChecker locked thread in state"));
        // The main thread waits for the monitor of the locked thread, so the dump must show it
        // BLOCKED.
        awaitLog("Thread " + Looper.getMainLooper().getThread().getName() + " in state BLOCKED");
        // Without auto killing, the report is all that happens.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void autoKillingKillsAppAfterReport() throws Exception {
        AtomicBoolean exitCalled = new AtomicBoolean();
        // System.exit becomes a recorded SecurityException, and any other permission is allowed so
        // the manager can be reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitCalled.set(true);
                throw new SecurityException("System.exit is stopped in this test");
            }
        });
        try {
            startChecker(0, true).generateTestANR();
            awaitLog("Thread AnrChecker locked thread in state");
            // Polls for up to 10 s, as the exit may come some time after the report.
            for (int i = 0; i < 1000 && !exitCalled.get(); i++) Thread.sleep(10);
            assertTrue(exitCalled.get());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void lifecycleChangeDuringMissedCheckCountsAsPass() throws Exception {
        mChecker = startChecker(0, false);
        awaitLog("Anr check passed");
        CountDownLatch detected = new CountDownLatch(1);
        CountDownLatch reported = new CountDownLatch(1);
        ShadowLog.clear();
        // Holds the main thread until the check is detected as missed, changes the process
        // lifecycle state, then holds until the result is read.
        new Handler(Looper.getMainLooper()).post(() -> {
            await(detected);
            // plays the process: a resume, or a pause where an earlier test left it resumed
            LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
            boolean resumed = registry.getCurrentState() == Lifecycle.State.RESUMED;
            registry.setCurrentState(resumed ? Lifecycle.State.STARTED : Lifecycle.State.RESUMED);
            await(reported);
        });
        awaitLog("Anr detected");
        ShadowLog.clear();
        detected.countDown();
        // The log was cleared at detection, so the first line with this prefix is the result of
        // the missed check.
        int result = awaitLog("Anr check");
        reported.countDown();
        assertEquals("Anr check passed", messages().get(result));
    }

    @Test
    public void logLevelKeepsDebugLinesOutOfProduction() throws Exception {
        // Level 1 makes a Production checker, which must still log its Created and start lines.
        AnrChecker checker = startChecker(1, false);
        checker.generateTestANR();
        awaitLog("Thread AnrChecker locked thread in state");
        freeMainThread();
        checker.stop();
        List<String> messages = messages();
        assertTrue(messages.contains("Created"));
        assertTrue(messages.contains("Calling start of test cycle"));
        assertFalse(messages.stream().anyMatch(message -> message.startsWith("Anr check failed")
                || message.startsWith("Test loop in state")));

        // An unknown level such as 7 falls back to Production and logs a line saying so.
        assertEquals(LogLevel.Production, new AnrChecker(50, CHECK_TIMEOUT, 1000, 7, false).mLogLevel);
        assertTrue(messages().contains("Unknown log level"));
    }

    private static AnrChecker startChecker(int logLevel, boolean useAutoKilling) {
        // Checks run every 50 ms, well inside the 10 s that awaitLog allows.
        AnrChecker checker = new AnrChecker(50, CHECK_TIMEOUT, 1000, logLevel, useAutoKilling);
        checker.start();
        return checker;
    }

    private static List<String> messages() {
        return ShadowLog.getLogsForTag("AnrChecker").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    // waits at most 10 s for a line that starts with prefix and returns its place in the log
    private static int awaitLog(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            List<String> messages = messages();
            for (int line = 0; line < messages.size(); line++) {
                if (messages.get(line).startsWith(prefix)) return line;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No log line " + prefix);
    }

    // keeps the main thread busy, never past 10 s
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Wrapped because the posted Runnable cannot throw a checked exception.
            throw new RuntimeException(e);
        }
    }

    private static void freeMainThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Found by name, as TestAnrGenerator keeps no reference to the thread.
            if (thread.getName().equals("AnrChecker locked thread")) thread.interrupt();
        }
    }
}
