package app.core;

/**
 * How ConnectionWaiter.waitForCoreStop waits. FAST_PRECHECK is the short wait run before a fastest-server pick.
 */
public enum ConnectionWaitPolicy {
    FAST_PRECHECK
}
