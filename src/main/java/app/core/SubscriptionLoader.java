package app.core;

import app.support.AppUtils;

import coroutines.Continuation;

import continuations.SuspendLambda;

import functions.Function2;

import scope.CoroutineScope;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.SubParser;

import stdlib.Unit;

/**
 * Loads the subscription without the tunnel wait of LoadSubscriptionContinuation. The value from
 * load becomes the coroutine result.
 */
public final class SubscriptionLoader extends SuspendLambda implements Function2 {
    public final String url;
    public final MainActivity activity;

    public SubscriptionLoader(Continuation completion, MainActivity activity, String url) {
        super(2, completion);
        this.url = url;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        final CoroutineScope scope = (CoroutineScope) receiver;
        final SubscriptionLoader ldr = (SubscriptionLoader) create((Continuation) completion, scope);
        // Returns the body's value directly, unlike the probe lambdas that return Unit.
        return ldr.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        final String url = this.url;
        final MainActivity activity = this.activity;
        return new SubscriptionLoader(completion, activity, url);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        AppUtils.throwOnFailure($result);
        return SubParser.INSTANCE.load(url, activity);
    }
}
