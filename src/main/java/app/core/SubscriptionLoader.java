/*
 * Loads and parses a subscription from url through SubParser.load, either as a coroutine body
 * started through invoke or at once through the static load. invoke makes a fresh copy bound to
 * the given completion and returns the body's result to the caller.
 */
package app.core;

import app.support.AppUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.SubParser;
import com.raldarex.vpn.SubscriptionBundle;

import kotlin.Unit;

public final class SubscriptionLoader extends SuspendLambda implements Function2<Object, Object, Object> {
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
        final SubscriptionLoader ldr = (SubscriptionLoader) create(scope, (Continuation) completion);
        return ldr.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        final String url = this.url;
        final MainActivity activity = this.activity;
        return new SubscriptionLoader(completion, activity, url);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        AppUtils.throwOnFailure($result);
        // Any exception from load passes through unchanged to whatever runs this body.
        return SubParser.INSTANCE.load(url, activity);
    }

    // Runs the body above directly on the calling thread, for callers that are already on IO.
    public static SubscriptionBundle load(MainActivity activity, String url) {
        // A null completion is given because nothing resumes this instance; the cast throws
        // ClassCastException if load returns some other type.
        return (SubscriptionBundle) new SubscriptionLoader(null, activity, url).invokeSuspend(Unit.INSTANCE);
    }
}
