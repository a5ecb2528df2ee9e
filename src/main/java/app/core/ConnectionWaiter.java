/*
 * Waits on the calling thread for XrayManager.isRunning to report the core as stopped, capped at
 * about one second. waitForCoreStop builds a fresh instance with no continuation and calls
 * invokeSuspend directly, so nothing suspends. invoke and create let the same body run as a
 * coroutine block.
 */
package app.core;

import app.support.AppUtils;

public final class ConnectionWaiter extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    @Override
    public final Object invoke(Object receiver, Object continuation) {
        kotlinx.coroutines.CoroutineScope coroutine = (kotlinx.coroutines.CoroutineScope) receiver;
        ((ConnectionWaiter) create(coroutine, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object receiver, kotlin.coroutines.Continuation continuation) {
        return new ConnectionWaiter(2, continuation);
    }

    // Gives the core up to 20 rounds of 50 ms to stop.
    @Override
    public final Object invokeSuspend(Object result) {
        try {
            AppUtils.throwOnFailure(result);
            int i = 0;
            // The counter advances whether or not the core is running, so once it stops the
            // remaining rounds pass without sleeping. The worst case is 20 × 50 ms = 1000 ms.
            while (i < 20) {
                if (XrayManager.isRunning()) {
                    Thread.sleep(50L);
                }
                i++;
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public ConnectionWaiter(int arity, kotlin.coroutines.Continuation continuation) {
        super(arity, continuation);
    }

    // Runs the wait above directly on the calling thread; the policy names the kind of wait.
    public static Object waitForCoreStop(ConnectionWaitPolicy policy) {
        return new ConnectionWaiter(2, null).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to the type
     * parameter is erased at runtime.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
