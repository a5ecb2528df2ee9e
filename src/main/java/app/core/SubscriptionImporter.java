/*
 * Looks up an account's status through AppUtils.fetchAccountStatus for the given activity, origin
 * and uuid, and turns any failure into null. accountInfo builds an instance with no continuation
 * and calls invokeSuspend on the current thread, so the lookup blocks that thread. invoke and
 * create let the same body run as a coroutine block, with create copying the three inputs into a
 * new instance.
 */
package app.core;

import com.raldarex.vpn.MainActivity;

import app.support.AppUtils;

public final class SubscriptionImporter extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final String origin;
    public final MainActivity activity;
    public final String uuid;

    public SubscriptionImporter(kotlin.coroutines.Continuation continuation, MainActivity activity, String origin, String uuid) {
        super(2, continuation);
        this.origin = origin;
        this.uuid = uuid;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object receiver, Object continuation) {
        kotlinx.coroutines.CoroutineScope coroutine = (kotlinx.coroutines.CoroutineScope) receiver;
        return ((SubscriptionImporter) create(coroutine, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object receiver, kotlin.coroutines.Continuation continuation) {
        SubscriptionImporter subscriptionImporter = new SubscriptionImporter(continuation, this.activity, this.origin, this.uuid);
        subscriptionImporter.scope = receiver;
        return subscriptionImporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object failure;
        // Rethrows when resumed with a failure result.
        AppUtils.throwOnFailure(result);
        try {
            failure = AppUtils.fetchAccountStatus(this.activity, this.origin, this.uuid);
        } catch (Throwable t) {
            failure = AppUtils.createFailure(t);
        }
        // A wrapped failure becomes null, so callers cannot tell which error occurred. A success
        // returns the fetched value unchanged, and accountInfo casts it to AccountStatus.
        if (failure instanceof kotlin.Result.Failure) {
            return null;
        }
        return failure;
    }

    // Runs the body above directly on the calling thread: the account status, or null on failure.
    public static AccountStatus accountInfo(MainActivity activity, String origin, String uuid) {
        return (AccountStatus) new SubscriptionImporter(null, activity, origin, uuid).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
