/*
 * Five-argument suspend callback used while nodes are pinged: each call stores the node's ping in
 * pingMs, redraws the server list and writes a progress line. Mode 0 writes a count line to
 * textSeventh and a second progress text, built by StringFormat.format, to textTenth. Any other
 * mode writes one line with the node's name and ping to textSeventh. invoke copies the four
 * arguments into a fresh instance and runs it at once, returning Unit whatever the body returns.
 */
package app.core;

import app.support.AppUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import strings.StringFormat;

import kotlin.jvm.functions.Function5;

import kotlin.jvm.internal.Intrinsics;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.VlessNode;

import app.ui.binding.PanelBinding;

import kotlin.Unit;

public final class PingProgressContinuation extends SuspendLambda implements Function5<Object, Object, Object, Object, Object, Object> {
    /**
     * Fixed at construction. invoke carries it into the next instance as 0 for mode 0 and as 1 for
     * any other value, so the branch taken never changes.
     */
    public final int mode;

    public final MainActivity activity;
    public int done;
    public int total;
    public VlessNode node;
    public long ping;

    public PingProgressContinuation(MainActivity activity, Continuation completion, int mode) {
        super(5, completion);
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final Object invoke(Object done, Object total, Object node, Object ping, Object completion) {
        final PingProgressContinuation next;
        final MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                next = new PingProgressContinuation(activity, (Continuation) completion, 0);
                next.done = (Integer) done;
                next.total = (Integer) total;
                next.node = (VlessNode) node;
                // The Object is cast to Long and unboxed, so a null ping throws
                // NullPointerException here.
                next.ping = (long) ping;
                next.invokeSuspend(Unit.INSTANCE);
                break;
            }
            default: {
                next = new PingProgressContinuation(activity, (Continuation) completion, 1);
                next.done = (Integer) done;
                next.total = (Integer) total;
                next.node = (VlessNode) node;
                next.ping = (long) ping;
                next.invokeSuspend(Unit.INSTANCE);
                break;
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        switch (mode) {
            case 0: {
                AppUtils.throwOnFailure($result);
                final int a = this.done;
                final int b = this.total;
                final VlessNode node = this.node;
                final long ping = this.ping;
                final Long boxed = new Long(ping);
                final MainActivity activity = this.activity;
                activity.pingMs.put(node.getRaw(), boxed);
                // The ping is stored and the list redrawn before binding is checked, so both
                // happen even when the label update then throws.
                activity.renderServerList();
                final PanelBinding binding = activity.binding;
                // binding is null until the activity sets it up; reaching here then throws
                // Kotlin's uninitialized-property exception, and the throw null after it only
                // satisfies the compiler.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Example: done 3 and total 10 give "Проверка 3/10…".
                final String s = "Проверка " + a + "/" + b + "…";
                binding.textSeventh.setText(s);
                final PanelBinding binding1 = activity.binding;
                if (binding1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                final String s1 = StringFormat.format(a, b, "Ищу быстрый · ", "/");
                binding1.textTenth.setText(s1);
                return Unit.INSTANCE;
            }
            default: {
                AppUtils.throwOnFailure($result);
                final int n = this.done;
                final int n2 = this.total;
                final VlessNode vlessNode = this.node;
                final long l = this.ping;
                final Long l2 = new Long(l);
                final MainActivity mainActivity = this.activity;
                mainActivity.pingMs.put(vlessNode.getRaw(), l2);
                mainActivity.renderServerList();
                final PanelBinding binding = mainActivity.binding;
                // Same order as mode 0: the map and list are updated first, and a missing binding
                // only stops the label update.
                if (binding != null) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("Пинг ");
                    sb.append(n);
                    sb.append("/");
                    sb.append(n2);
                    sb.append(" · ");
                    sb.append(vlessNode.getName());
                    sb.append(": ");
                    // Example: done 3, total 10, a node named A and ping 85 give "Пинг 3/10 · A:
                    // 85 мс"; a negative ping such as -1 shows a dash in place of the number,
                    // "Пинг 3/10 · A: —".
                    final String s2 = l < 0L ? sb.append("—").toString() : sb.append(l).append(" мс").toString();
                    binding.textSeventh.setText(s2);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
    }
}
