package com.lanlevel.anrchecker;

/*
    Debug writes every line of the checker, Production only the Production lines
*/
public enum LogLevel {
    /**
     * Keep Debug first, because log compares levels by declaration order.
     */
    Debug,
    Production
}
