package app.core;

import app.support.AppUtils;

import coroutines.Continuation;

import continuations.SuspendLambda;

import functions.Function2;

import scope.CoroutineScope;

import com.raldarex.vpn.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import stdlib.Unit;

/**
 * Coroutine body that runs probeFastestOrigin for the activity. Unlike the probe lambdas here, it
 * returns that method's value instead of Unit.
 */
public final class ReloadContinuation extends SuspendLambda implements Function2 {
    public final MainActivity activity;

    public ReloadContinuation(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }


    @Override
    public final Object invoke(Object receiver, Object completion) {
        final CoroutineScope scope = (CoroutineScope) receiver;
        // The body's return value goes straight back to the caller, so a result or suspension
        // marker from probeFastestOrigin is not lost.
        return ((ReloadContinuation) create((Continuation) completion, scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        return new ReloadContinuation(activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        AppUtils.throwOnFailure($result);
        AtomicBoolean atomicBoolean = UpdateManager.updateRunning;
        return UpdateManager.probeFastestOrigin(activity);
    }
}
