package app.core;

/**
 * How ConnectionWaiter.waitUntilReady waits. FAST_PRECHECK is the short wait run before a fastest-server pick.
 */
public enum ConnectionWaitPolicy {
    FAST_PRECHECK
}
