package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

/*
    Tracks app lifecycle changes (pause or resume) while the test loop is running.
    The observer is added to and removed from the process lifecycle on the main looper.
*/
public class CheckerLifecycleObserver implements DefaultLifecycleObserver {

    /**
     * Written from the main looper and read from the loop thread, so it is volatile.
     */
    private volatile boolean wasPause = false;

    @Override
    public void onPause(LifecycleOwner owner) {
        wasPause = true;
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Resume also sets the flag, so any lifecycle change, not only a pause, marks the check as
        // excused.
        wasPause = true;
    }

    public boolean getWasPause() { return wasPause; }

    public void registerLifecycleObserver() {
        // The lifecycle observer calls are posted to the main looper rather than made on the
        // caller's thread.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        });
    }

    public void unregisterLifecycleObserver() {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        });
    }

    public void reset() {
        wasPause = false;
    }
}
