/*
 * Resume state for MainActivity.findFastestNode: when resumed it keeps the delivered result, sets
 * the sign bit of label and calls that method again with itself, so the method can continue its
 * state machine.
 */
package app.core;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.raldarex.vpn.MainActivity;

public final class FindFastestContinuation extends ContinuationImpl {
    public final MainActivity activity;

    public Object activityRef;
    /**
     * Holds the value delivered by the last resume, for findFastestNode to read.
     */
    public Object result;
    public int label;

    public FindFastestContinuation(MainActivity activity, Continuation continuation) {
        super(continuation);
        this.activity = activity;
    }


    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumed call for the state machine in findFastestNode.
        this.label |= Integer.MIN_VALUE;
        return activity.findFastestNode(null, this);
    }
}
