package app.core;

import com.raldarex.vpn.MainActivity;

import B1.Continuation;
import D1.SuspendLambda;
import J1.Function2;
import S1.CoroutineScope;
import app.support.AppUtils;
import w1.Unit;

public final class LatencyProbeCoroutine extends SuspendLambda implements Function2 {

    public final MainActivity activity;

    public final String url;

    public LatencyProbeCoroutine(Continuation continuation, MainActivity mainActivity, String str) {
        super(2, continuation);
        this.activity = mainActivity;
        this.url = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        return ((LatencyProbeCoroutine) create((Continuation) obj2, scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new LatencyProbeCoroutine(continuation, this.activity, this.url);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        AppUtils.throwOnFailure(obj);
        XrayManager xrayManager = XrayManager.INSTANCE;
        MainActivity mainActivity = this.activity;
        xrayManager.initIfNeeded(mainActivity);
        return new Long(xrayManager.measureDelay(mainActivity.probeJson(this.url)));
    }
}
