package app.core;

import app.support.AppUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.raldarex.vpn.MainActivity;


import kotlin.Unit;

/**
 * Coroutine body that runs fetchUpdateInfo for the activity. Unlike the probe lambdas here, it
 * returns that method's value instead of Unit.
 */
public final class ReloadContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ReloadContinuation(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }


    @Override
    public final Object invoke(Object receiver, Object completion) {
        final CoroutineScope scope = (CoroutineScope) receiver;
        // The body's return value goes straight back to the caller, so a result or suspension
        // marker from fetchUpdateInfo is not lost.
        return ((ReloadContinuation) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReloadContinuation(activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        AppUtils.throwOnFailure($result);
        return UpdateManager.fetchUpdateInfo(activity);
    }
}
