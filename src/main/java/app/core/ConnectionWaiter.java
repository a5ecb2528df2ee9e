package app.core;

import app.support.AppUtils;

public final class ConnectionWaiter extends D1.g_2 implements J1.p_2 {
    @Override
    public final Object d(Object receiver, Object continuation) {
        S1.u_2 coroutine = (S1.u_2) receiver;
        ((ConnectionWaiter) i((B1.d_2) continuation, coroutine)).j(w1.i.a);
        return w1.i.a;
    }

    @Override
    public final B1.d_2 i(B1.d_2 continuation, Object receiver) {
        return new ConnectionWaiter(2, continuation);
    }

    // Gives the core up to 20 rounds of 50 ms to stop.
    @Override
    public final Object j(Object result) {
        try {
            AppUtils.throwOnFailure(result);
            int i = 0;
            while (i < 20) {
                XrayManager xrayManager = XrayManager.INSTANCE;
                if (XrayManager.isRunning()) {
                    Thread.sleep(50L);
                }
                i++;
            }
            return w1.i.a;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public ConnectionWaiter(int arity, B1.d_2 continuation) {
        super(arity, continuation);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
