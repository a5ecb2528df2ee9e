/*
 * Coroutine body that makes the node picked earlier the activity's active node and then redraws
 * the whole UI. invoke builds a fresh copy through create and runs its body at once, returning
 * Unit whatever the body returns. chosen is passed to each copy as the same ObjectRef, so whatever
 * a probe step wrote into element before this runs is the node that gets activated.
 */
package app.core;

import app.support.AppUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Ref.ObjectRef;

import kotlinx.coroutines.CoroutineScope;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.VlessNode;

import kotlin.Unit;

public final class ActivateNodeContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ObjectRef chosen;
    public final MainActivity activity;

    public ActivateNodeContinuation(MainActivity activity, ObjectRef chosen, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.chosen = chosen;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        final CoroutineScope scope = (CoroutineScope) receiver;
        final ActivateNodeContinuation task = (ActivateNodeContinuation) create(scope, (Continuation) completion);
        final Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ActivateNodeContinuation(activity, chosen, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // A failed resume result is rethrown here, before any activity state is touched.
        AppUtils.throwOnFailure($result);
        final VlessNode node = (VlessNode) chosen.element;
        final MainActivity activity = this.activity;
        activity.activateNode(node);
        // Runs after activateNode, so the redraw already shows the new node.
        activity.refreshAllUi();
        return Unit.INSTANCE;
    }
}
