/*
 * Kotlin suspend lambda that measures latency for one URL: it makes sure XrayManager is
 * initialized, builds a probe config from the URL through the activity, and returns the measured
 * delay as a boxed Long. invoke makes a fresh instance through create and runs its body at once.
 */
package app.core;

import com.raldarex.vpn.MainActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.support.AppUtils;
import kotlin.Unit;

public final class LatencyProbeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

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
        return ((LatencyProbeCoroutine) create(scope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new LatencyProbeCoroutine(continuation, this.activity, this.url);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        AppUtils.throwOnFailure(obj);
        XrayManager xrayManager = XrayManager.INSTANCE;
        MainActivity mainActivity = this.activity;
        // initIfNeeded must come before measureDelay; the body has no suspension point, so the
        // whole probe runs on the calling thread.
        xrayManager.initIfNeeded(mainActivity);
        return new Long(xrayManager.measureDelay(mainActivity.probeJson(this.url)));
    }
}
