package com.lanlevel.anrchecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

/*
    Runs the checker as an app does, its main looper on a thread of its own: a few checks pass,
    then a test ANR is reported. Not a test: run it with mvn -B test -Dtest=AnrCheckerExample
*/
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AnrCheckerExample {
    @Test
    public void run() throws Exception {
        // This prints log lines to the console. It is set back to null at the end so later tests
        // print nothing.
        ShadowLog.stream = System.out;
        // Log level 0 writes every line. With auto killing off (false), the JVM survives the
        // report.
        AnrChecker checker = new AnrChecker(200, 500, 500, 0, false);
        checker.start();
        Thread.sleep(1000);

        checker.generateTestANR();
        // This waits for the report to reach the locked thread. If that line never comes, this
        // loop never ends.
        while (ShadowLog.getLogsForTag("AnrChecker").stream().noneMatch(item -> item.msg.startsWith("Thread AnrChecker locked thread"))) {
            Thread.sleep(100);
        }

        // free the main thread again, as nothing in a real ANR would
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AnrChecker locked thread")) thread.interrupt();
        }
        checker.stop();
        Thread.sleep(1000);
        ShadowLog.stream = null;
    }
}
