package app.core;

import com.raldarex.vpn.MainActivity;

import app.support.AppUtils;

public final class SubscriptionImporter extends D1.g_2 implements J1.p_2 {
    public Object scope;
    public final String activity;
    public final MainActivity coroutineScope;
    public final String first;

    public SubscriptionImporter(B1.d_2 continuation, MainActivity mainActivity, String activity, String first) {
        super(2, continuation);
        this.activity = activity;
        this.first = first;
        this.coroutineScope = mainActivity;
    }

    @Override
    public final Object d(Object receiver, Object continuation) {
        S1.u_2 coroutine = (S1.u_2) receiver;
        return ((SubscriptionImporter) i((B1.d_2) continuation, coroutine)).j(w1.i.a);
    }

    @Override
    public final B1.d_2 i(B1.d_2 continuation, Object receiver) {
        SubscriptionImporter subscriptionImporter = new SubscriptionImporter(continuation, this.coroutineScope, this.activity, this.first);
        subscriptionImporter.scope = receiver;
        return subscriptionImporter;
    }

    @Override
    public final Object j(Object result) {
        Object failure;
        AppUtils.throwOnFailure(result);
        try {
            failure = AppUtils.importSubscription(this.coroutineScope, this.activity, this.first);
        } catch (Throwable t) {
            failure = AppUtils.toFailure(t);
        }
        if (failure instanceof w1.d_2) {
            return null;
        }
        return failure;
    }
}
