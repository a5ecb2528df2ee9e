package app.core;

import com.raldarex.vpn.AppsBypassActivity;

import B1.Continuation;
import D1.SuspendLambda;
import J1.Function2;
import S1.CoroutineScope;
import app.support.AppUtils;
import w1.Unit;

public final class LoadAppsCoroutine extends SuspendLambda implements Function2 {

    public final AppsBypassActivity activity;

    public LoadAppsCoroutine(AppsBypassActivity appsBypassActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = appsBypassActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        return ((LoadAppsCoroutine) create((Continuation) obj2, scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new LoadAppsCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        AppUtils.throwOnFailure(obj);
        return this.activity.loadApps();
    }
}
