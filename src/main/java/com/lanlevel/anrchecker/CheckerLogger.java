package com.lanlevel.anrchecker;

import android.util.Log;

import java.util.Map;

/*
    Writes the checker's lines to Android's log under one tag
*/
public class CheckerLogger {
    private static final String TAG = "AnrChecker";

    private final LogLevel mLogLevel;

    public CheckerLogger(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * A line is written only when its level is at or above the logger's. The comparison follows
     * the declared order of LogLevel.
     */
    public void log(LogLevel level, String message) {
        // Debug is the lowest level, so a Debug logger writes every line
        if (level.compareTo(mLogLevel) >= 0) {
            Log.i(TAG, message);
        }
    }

    /**
     * Errors skip the level check, so they are written under any level.
     */
    public void logError(String message) {
        Log.e(TAG, message);
    }

    /*
        The report of a confirmed ANR is written whatever the level: with auto killing on it is all
        that is left of the failure
    */
    public void logThreadsState() {
        // Each thread gets its own entry, headed like "Thread main in state BLOCKED". The tests
        // find report lines by that prefix.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StringBuilder report = new StringBuilder("Thread " + thread.getName() + " in state " + thread.getState());
            for (StackTraceElement element : entry.getValue()) {
                report.append("\n    at ").append(element);
            }
            Log.e(TAG, report.toString());
        }
    }
}
