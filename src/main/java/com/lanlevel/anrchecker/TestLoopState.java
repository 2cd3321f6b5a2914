/*
 * Test loop states: Running, StopCalled after stop is asked, then Stopped.
 */
package com.lanlevel.anrchecker;

public enum TestLoopState {
    Running,
    StopCalled,
    Stopped
}
