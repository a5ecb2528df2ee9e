/*
 * Coroutine body that looks for a node that answers by measuring real delays through XrayManager,
 * after asking it to initialise for the activity. Unlike the three-node probe, it stores a bare
 * VlessNode in chosen, not a Pair, and it records a ping only for the node it picks.
 */
package app.core;

import app.support.AppUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Ref.ObjectRef;

import kotlinx.coroutines.CoroutineScope;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.SubParser;
import com.raldarex.vpn.VlessNode;

import kotlin.Result.Failure;
import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Probes the first four node pairs in order. It stops at the first node whose delay is zero or
 * more, puts it in chosen.element and records its ping. If no node answers, element is left
 * as it was.
 */
public final class ProbeAllNodesContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final List nodes;
    public final ObjectRef chosen;
    public final MainActivity activity;

    /**
     * Set by create to the value it receives, the coroutine scope; invokeSuspend casts it back.
     */
    public Object result;

    public ProbeAllNodesContinuation(Continuation completion, ObjectRef chosen, MainActivity activity, List nodes) {
        super(2, completion);
        this.nodes = nodes;
        this.chosen = chosen;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        final CoroutineScope scope = (CoroutineScope) receiver;
        final ProbeAllNodesContinuation task = (ProbeAllNodesContinuation) create(scope, (Continuation) completion);
        final Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        final ProbeAllNodesContinuation task = new ProbeAllNodesContinuation(completion, chosen, activity, nodes);
        task.result = value;
        return task;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        final MainActivity activity = this.activity;
        AppUtils.throwOnFailure($result);
        final CoroutineScope scope = (CoroutineScope) result;
        try {
            final XrayManager vpn = XrayManager.INSTANCE;
            // If initialising fails, the wrapped failure is dropped and probing still goes on; any
            // probe that then fails counts as a node that did not answer.
            vpn.initIfNeeded(activity);
        }
        catch (Throwable e) {
            AppUtils.createFailure(e);
        }
        // take returns at most four pairs, fewer when the list is shorter, and none for an empty
        // list, in which case chosen stays as it was. Only the first value of each pair is used.
        final List<Pair> any = (List<Pair>) CollectionsKt.take(nodes, 4);
        for (Pair pair : any) {
            final VlessNode node = (VlessNode) pair.getFirst();
            Object delay;
            try {
                // The probe config comes from SubParser.probeJson. A throw from it or from
                // measureDelay is caught for this node alone, so one bad node does not stop the
                // loop.
                long measured = XrayManager.INSTANCE.measureDelay(SubParser.INSTANCE.probeJson(node));
                delay = new Long(measured);
            }
            catch (Throwable e) {
                delay = AppUtils.createFailure(e);
            }
            final Long fallback = new Long(-1L);
            // A failure maps to -1 and is handled like any negative delay. Example: a delay of -1,
            // then a failure, then 140 picks the third node, stores 140 under its raw string and
            // never probes the fourth.
            Number number = (Number) (delay instanceof Failure ? fallback : delay);
            long longValue = number.longValue();
            if (longValue >= 0L) {
                this.chosen.element = node;
                final Long boxed = new Long(longValue);
                activity.pingMs.put(node.getRaw(), boxed);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
