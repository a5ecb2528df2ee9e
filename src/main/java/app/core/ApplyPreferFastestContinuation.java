/*
 * Resume state for MainActivity.applyPreferFastest: when resumed it stores the delivered result,
 * flags the label and calls that method again with itself, so the method can go on from where it
 * suspended.
 */
package app.core;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.jvm.internal.Ref.ObjectRef;

import com.raldarex.vpn.MainActivity;

public final class ApplyPreferFastestContinuation extends ContinuationImpl {
    public final MainActivity activity;

    public MainActivity activityRef;
    public ObjectRef continuation;
    /**
     * Holds the value delivered by the last resume, for applyPreferFastest to read.
     */
    public Object result;
    public int label;

    public ApplyPreferFastestContinuation(MainActivity activity, Continuation continuation) {
        super(continuation);
        this.activity = activity;
    }


    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumed call for the state machine in applyPreferFastest.
        this.label |= Integer.MIN_VALUE;
        return activity.applyPreferFastest(null, this);
    }
}
