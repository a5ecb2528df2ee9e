/*
 * Kotlin suspend lambda whose body returns activity.loadApps(). invoke makes a fresh copy bound to
 * the same activity through create and runs it immediately, so loading happens on whichever thread
 * runs this lambda.
 */
package app.core;

import com.raldarex.vpn.AppsBypassActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.support.AppUtils;
import kotlin.Unit;

public final class LoadAppsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final AppsBypassActivity activity;

    public LoadAppsCoroutine(AppsBypassActivity appsBypassActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = appsBypassActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        return ((LoadAppsCoroutine) create(scope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new LoadAppsCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        AppUtils.throwOnFailure(obj);
        // There is no suspension point, so loadApps runs to completion inside this one call.
        return this.activity.loadApps();
    }
}
