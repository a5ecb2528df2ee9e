/*
 * Five-argument suspend callback that records one node's ping in the activity's pingMs map, keyed
 * by the node's raw string. The first two arguments are not read. invoke copies node and ping into
 * a fresh instance and runs its body at once.
 */
package app.core;

import app.support.AppUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function5;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.VlessNode;

import kotlin.Unit;

public final class PingNodeContinuation extends SuspendLambda implements Function5<Object, Object, Object, Object, Object, Object> {
    public final MainActivity activity;

    public VlessNode node;

    public long ping;

    public PingNodeContinuation(MainActivity activity, Continuation completion) {
        super(5, completion);
        this.activity = activity;
    }


    @Override
    public final Object invoke(Object done, Object total, Object node, Object ping, Object completion) {
        final VlessNode typedNode = (VlessNode) node;
        // The fourth argument must be a Long; a null ping throws NullPointerException here when it
        // is unboxed.
        final long pingVal = (Long) ping;
        final PingNodeContinuation next = new PingNodeContinuation(activity, (Continuation) completion);
        next.node = typedNode;
        next.ping = pingVal;
        return next.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        AppUtils.throwOnFailure($result);
        final VlessNode node = this.node;
        final long ping = this.ping;
        final Long boxed = new Long(ping);
        // A later result for the same raw string replaces the earlier one, and a negative ping is
        // stored as it is.
        activity.pingMs.put(node.getRaw(), boxed);
        return Unit.INSTANCE;
    }
}
