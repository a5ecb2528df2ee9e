/*
 * Turns byte counts from a download into the update progress notification through
 * UpdateManager.showProgressNotification. It shows a clamped percentage when the total is known,
 * and otherwise whole megabytes with an indeterminate bar.
 */
package app.core;

import android.content.Context;


public final class ProgressReporter implements kotlin.jvm.functions.Function2 {
    public final Context context;

    public ProgressReporter(Context context) {
        this.context = context;
    }

    @Override
    public final Object invoke(Object downloadedBytes, Object totalBytes) {
        long downloaded = (Long) downloadedBytes;
        long total = (Long) totalBytes;
        Context context = this.context;
        if (total > 0) {
            // Example: 524288 of 1048576 gives 50. Integer division truncates, and the clamp keeps
            // the result within 0–100.
            int percent = kotlin.ranges.RangesKt.coerceIn((int) ((downloaded * 100) / total), 0, 100);
            UpdateManager.showProgressNotification(context, "Загрузка обновления… " + percent + '%', percent, false);
        } else {
            // Example: 3500000 bytes shows 3, since division by 1048576 truncates.
            UpdateManager.showProgressNotification(context, "Загрузка обновления… " + (downloaded / 1048576) + " МБ", 0, true);
        }
        return kotlin.Unit.INSTANCE;
    }
}
