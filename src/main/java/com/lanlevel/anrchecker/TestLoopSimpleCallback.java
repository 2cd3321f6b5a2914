package com.lanlevel.anrchecker;

/*
    Called by the test loop before each check
*/
public interface TestLoopSimpleCallback {
    /**
     * This takes and returns nothing, so a lambda or method reference fits.
     */
    void invoke();
}
