/*
 * Coroutine body that loads and parses a subscription from url through SubParser and returns what
 * load returns. With force set it first waits while XrayManager still reports a running tunnel.
 * invoke returns the body's value directly, and create copies force, url and activity into the new
 * instance.
 */
package app.core;

import app.support.AppUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.SubParser;

import kotlin.Unit;

public final class LoadSubscriptionContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final boolean force;
    public final String url;
    public final MainActivity activity;

    public LoadSubscriptionContinuation(boolean force, String url, MainActivity activity, Continuation completion) {
        super(2, completion);
        this.force = force;
        this.url = url;
        this.activity = activity;
    }


    @Override
    public final Object invoke(Object receiver, Object completion) {
        final CoroutineScope scope = (CoroutineScope) receiver;
        return ((LoadSubscriptionContinuation) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        final String url = this.url;
        final MainActivity activity = this.activity;
        return new LoadSubscriptionContinuation(force, url, activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        try {
            AppUtils.throwOnFailure($result);
            if (force) {
                // Give a running tunnel up to 12 x 40 ms to stop before loading.
                final int n = 12;
                for (int i = 0; i < n; i++) {
                    // Each of the twelve checks that sees the tunnel running adds one 40 ms sleep,
                    // and checks that see it stopped add none. Example: running on the first three
                    // checks and stopped afterwards gives 120 ms of waiting in all.
                    final boolean running = XrayManager.isRunning();
                    // Thread.sleep blocks the thread running this coroutine and can throw
                    // InterruptedException, which the catch below passes on.
                    if (running) Thread.sleep(40L);
                }
            }
            return SubParser.INSTANCE.load(url, activity);
        } catch (Throwable thrown) {
            // The throw keyword only satisfies the compiler; sneakyThrow throws itself, so its
            // return value is never produced.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
