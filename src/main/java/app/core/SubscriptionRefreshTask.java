package app.core;

import kotlin.jvm.functions.Function0;

import com.raldarex.vpn.MainActivity;

import java.util.List;

import kotlin.Unit;

public final class SubscriptionRefreshTask implements Function0 {
    public final MainActivity activity;

    public final RemoteVersion subscription;

    public final String url;

    public SubscriptionRefreshTask(MainActivity activity, String url, RemoteVersion subscription) {
        this.activity = activity;
        this.url = url;
        this.subscription = subscription;
    }

    /**
     * Starts the update download from url, with the mirrors and sha256 taken from the RemoteVersion.
     * The false flag is passed through unchanged. Always returns Unit.
     */
    @Override
    public final Object invoke() {
        RemoteVersion info = this.subscription;
        List mirrors = info.mirrors;
        String sha256 = info.sha256;
        UpdateManager.downloadUpdate(this.activity, this.url, false, mirrors, sha256);
        return Unit.INSTANCE;
    }
}
