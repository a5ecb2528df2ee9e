package app.core;

import android.app.NotificationManager;
import android.content.Context;

import app.tasks.MultiTaskRunnable;

import com.raldarex.vpn.NetUtil;

import java.io.File;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Downloads the update APK, trying the URLs in the given order, into cacheDir/updates (shared through the
 * FileProvider). The first file that arrives whole and matches sha256 (when one is given) goes to the
 * installer (MultiTaskRunnable kind 4); when every URL fails, the last error is shown (kind 5).
 * UpdateManager.updateRunning is released in every case.
 */
public final class UpdateDownload implements Runnable {
    public final Context context;
    public final List<String> urls;
    public final String sha256;

    public UpdateDownload(Context context, List<String> urls, String sha256) {
        this.context = context;
        this.urls = urls;
        this.sha256 = sha256;
    }

    @Override
    public final void run() {
        Exception lastError = new IllegalStateException("Нет URL обновления");
        try {
            File dir = new File(this.context.getCacheDir(), "updates");
            dir.mkdirs();
            File file = new File(dir, "update.apk");
            for (String url : this.urls) {
                try {
                    NetUtil.INSTANCE.withFallback(this.context, url, 15000, 20000, new DownloadTask(new ProgressReporter(this.context), 1, file));
                    if (this.sha256 != null && !StringsKt.isBlank(this.sha256)
                            && !this.sha256.trim().equalsIgnoreCase(UpdateManager.sha256(file))) {
                        throw new IllegalStateException("Контрольная сумма обновления не совпала");
                    }
                    UpdateManager.mainHandler.post(new MultiTaskRunnable(this.context, 4, file));
                    return;
                } catch (Exception e) {
                    lastError = e;
                }
            }
            file.delete();
        } catch (Exception e) {
            lastError = e;
        } finally {
            UpdateManager.updateRunning.set(false);
        }
        NotificationManager notificationManager = this.context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(42);
        }
        UpdateManager.mainHandler.post(new MultiTaskRunnable(this.context, 5, lastError));
    }
}
