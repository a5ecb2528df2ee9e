package app.core;

import android.content.Context;

import com.raldarex.vpn.RaldarexVpnService;

import app.support.AppUtils;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.net.HttpURLConnection;

/**
 * Mode 0 needs context to be an RaldarexVpnService and param a String. Any other mode reads the
 * response of an HttpURLConnection.
 */
public final class ServiceCallback implements Function1 {
    public final int mode;

    public final Context context;

    public ServiceCallback(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object invoke(Object param) {
        switch (mode) {
            case 0: {
                final RaldarexVpnService service = (RaldarexVpnService) context;
                final String detail = (String) param;
                return RaldarexVpnService.broadcastDetail(service, detail);
            }

            default: {
                final Context ctx = context;
                final HttpURLConnection conn = (HttpURLConnection) param;
                Intrinsics.checkNotNullParameter(conn, "conn");
                try {
                    return AppUtils.httpGetJson(ctx, conn, false);
                } finally {
                    // Runs whether httpGetJson returns or throws, so the connection is
                    // disconnected on both paths.
                    conn.disconnect();
                }
            }
        }
    }
}
