/*
 * Coroutine body that measures up to three candidate nodes again, each paired with an earlier
 * coarse ping, and picks the first whose precise probe succeeds. Every node it probes gets an
 * entry in pingMs: the precise delay when it answers, the coarse value when it does not. The pick
 * goes into the shared chosen ref as a Pair of node and measured delay; if no node answers, chosen
 * keeps its previous value.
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

public final class ProbeFastestContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ObjectRef chosen;
    public final MainActivity activity;
    public final List nodes;

    /**
     * Set by create to the value it receives, the coroutine scope; invokeSuspend casts it back.
     */
    public Object result;

    public ProbeFastestContinuation(Continuation completion, ObjectRef chosen, MainActivity activity, List nodes) {
        super(2, completion);
        this.chosen = chosen;
        this.activity = activity;
        this.nodes = nodes;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        final CoroutineScope scope = (CoroutineScope) receiver;
        final ProbeFastestContinuation task = (ProbeFastestContinuation) create(scope, (Continuation) completion);
        final Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        final List nodes = this.nodes;
        final ProbeFastestContinuation task = new ProbeFastestContinuation(completion, chosen, activity, nodes);
        task.result = value;
        return task;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        AppUtils.throwOnFailure($result);
        final CoroutineScope scope = (CoroutineScope) result;
        final XrayManager vpn = XrayManager.INSTANCE;
        final MainActivity activity = this.activity;
        // Unlike the four-node probe, a failure to initialise is not caught here and ends the
        // coroutine with that exception.
        vpn.initIfNeeded(activity);
        // The first three pairs are taken in list order, so the caller's ordering decides which
        // candidates get probed. Each pair must hold a VlessNode and a Number, or the casts below
        // throw.
        final List<Pair> any = (List<Pair>) CollectionsKt.take(nodes, 3);
        for (Pair pair : any) {
            final VlessNode node = (VlessNode) pair.getFirst();
            final long coarse = ((Number) pair.getSecond()).longValue();
            Object delay;
            try {
                long measured = XrayManager.INSTANCE.measureDelay(SubParser.INSTANCE.probeJson(node));
                delay = new Long(measured);
            }
            catch (Throwable e) {
                delay = AppUtils.createFailure(e);
            }
            final Long fallback = new Long(-1L);
            // A probe that throws is counted the same as a negative measured delay.
            Number number = (Number) (delay instanceof Failure ? fallback : delay);
            long longValue = number.longValue();
            // Example: for pairs (A,120), (B,90) and (C,200), A's probe fails so pingMs stores 120
            // for A; B measures 70, so pingMs stores 70 for B, chosen becomes (B,70), and C is
            // never probed.
            if (longValue < 0L) {
                // Keep the coarse ping when the precise probe fails.
                final Long boxed = new Long(coarse);
                activity.pingMs.put(node.getRaw(), boxed);
                continue;
            }
            final long longValue1 = longValue;
            Long boxed = new Long(longValue1);
            activity.pingMs.put(node.getRaw(), boxed);
            final Long best = new Long(longValue1);
            final Pair fastest = new Pair(node, best);
            // Stored as a Pair, not a bare node, so whoever reads this ref gets the measured delay
            // along with the node.
            chosen.element = fastest;
            break;
        }
        return Unit.INSTANCE;
    }
}
