/*
 * Finds, downloads and offers the install of app updates. checkForUpdates throttles a version
 * check and queues it on the shared single-thread executor. downloadUpdate and retryPendingUpdate
 * build candidate APK URLs from a given URL, mirrors and the configured update origins, rank them
 * with sortUrls and rankUrl, and pass them to launchDownload, which queues an UpdateDownload task.
 * The atomic flags updateRunning and checkRunning refuse a second download or check while one is
 * claimed, and the pending URL kept in Prefs lets retryPendingUpdate restart a download on a later
 * call.
 */
package app.core;

import androidx.core.app.NotificationCompat;
import app.background.BackgroundTask;
import app.support.AppUtils;
import app.tasks.MultiTaskRunnable;
import kotlin.Result.Failure;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.Prefs;
import com.raldarex.vpn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Автообновление APK с зеркал/CDN.
 */
public abstract class UpdateManager {

    /**
     * Claimed by launchDownload with compareAndSet before a download task is queued. While it is
     * true, retryPendingUpdate returns early and further launchDownload calls are refused.
     */
    public static final AtomicBoolean updateRunning = new AtomicBoolean(false);

    /**
     * Claimed by checkForUpdates, so no second check task is queued while this flag is still true.
     */
    public static final AtomicBoolean checkRunning = new AtomicBoolean(false);

    /**
     * A single worker thread, so the version checks and downloads queued here run one after
     * another in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so showToast can be called from the executor thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the installed version code, using the long form on API 28 and later and the int field
     * before that. Any failure yields 0 instead of throwing.
     */
    public static long getVersionCode(Context context) {
        Object result;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : (long) info.versionCode;
        } catch (Throwable th) {
            result = AppUtils.createFailure(th);
        }
        if (result instanceof Failure) {
            result = 0L;
        }
        return ((Number) result).longValue();
    }

    /**
     * Entry point for a version check. force skips only the time throttle, not the auto-update
     * preference or the single-check guard.
     */
    public static void checkForUpdates(Context context, boolean force) {
        Context applicationContext = context.getApplicationContext();
        // With auto-update off, a saved pending download may still be resumed, but no new check
        // starts.
        if (!Prefs.INSTANCE.autoUpdate(applicationContext)) {
            retryPendingUpdate(applicationContext);
            return;
        }
        retryPendingUpdate(applicationContext);
        if (!force) {
            Prefs prefs = Prefs.INSTANCE;
            // 600000 ms is 10 minutes: a last check 5 minutes ago returns here, and one 12 minutes
            // ago goes on.
            if (System.currentTimeMillis() - prefs.lastUpdateCheck(applicationContext) < 600000) {
                return;
            }
        }
        // Only the caller that flips checkRunning from false to true queues the task; concurrent
        // callers return.
        if (!checkRunning.compareAndSet(false, true)) {
            return;
        }
        executor.execute(new BackgroundTask(applicationContext, 3));
    }

    /**
     * Saves url as the pending update before anything else. If install permission is missing,
     * retryPendingUpdate can then resume the download on a later call once permission is granted.
     */
    public static void downloadUpdate(Context context, String url, boolean quiet, List<String> mirrors, String sha256) {
        Prefs.INSTANCE.savePendingUpdate(context, url);
        // On API 26 and later the app must be allowed to install packages. Without that, the
        // system settings screen for this package opens, a toast is shown, and nothing is
        // downloaded.
        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            try {
                context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable th) {
                // A failure to open the settings screen is swallowed, and the toast is still
                // shown.
                AppUtils.createFailure(th);
            }
            showToast(context, "Разрешите установку из этого приложения — затем нажмите «Обновить» снова");
            return;
        }
        // Insertion-ordered set: the given url first, then the non-blank mirrors, then each
        // origin's fixed APK path, with exact duplicates dropped after trimming.
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        linkedHashSet.add(StringsKt.trim(url).toString());
        for (String str3 : mirrors) {
            if (!StringsKt.isBlank(str3)) {
                linkedHashSet.add(StringsKt.trim(str3).toString());
            }
        }
        Iterator<String> it = Prefs.INSTANCE.updateOrigins(context).iterator();
        while (it.hasNext()) {
            // Trailing slashes are stripped, so an origin with or without one yields the same URL.
            linkedHashSet.add(StringsKt.trimEnd(it.next(), '/') + "/app/NovaLink.apk");
        }
        Context applicationContext = context.getApplicationContext();
        ArrayList<String> arrayList = new ArrayList<>();
        for (String str4 : linkedHashSet) {
            if (StringsKt.startsWith(str4, "http", false)) {
                arrayList.add(str4);
            }
        }
        launchDownload(applicationContext, sortUrls(arrayList), quiet, sha256);
    }

    public static List<String> sortUrls(List<String> arrayList) {
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator<String> it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add(StringsKt.trim(it.next()).toString());
        }
        ArrayList arrayList3 = new ArrayList();
        for (Object obj : arrayList2) {
            String str = (String) obj;
            if (StringsKt.startsWith(str, "http://", false) || StringsKt.startsWith(str, "https://", false)) {
                arrayList3.add(obj);
            }
        }
        // The comparator arguments are swapped (b before a) so the sort is descending.
        return CollectionsKt.sortedWith(CollectionsKt.distinct(arrayList3), (Comparator<String>) (a, b) -> Integer.compare(rankUrl(b), rankUrl(a)));
    }

    /**
     * Restarts a saved pending download quietly and without a checksum, unless a download is
     * already running.
     */
    public static void retryPendingUpdate(Context context) {
        Prefs prefs2 = Prefs.INSTANCE;
        String strPendingUpdate = prefs2.pendingUpdate(context);
        if (StringsKt.isBlank(strPendingUpdate)) {
            return;
        }
        if (updateRunning.get()) {
            return;
        }
        // The pending URL is kept only if isTrustedHost accepts it or its origin is a configured
        // update origin. Otherwise it is cleared so it is not tried again.
        if (!isTrustedHost(strPendingUpdate) && !prefs2.updateOrigins(context).contains(AppUtils.originOf(strPendingUpdate))) {
            prefs2.savePendingUpdate(context, "");
            return;
        }
        // Without install permission, the pending URL stays saved and is tried on a later call.
        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Candidates are the pending value as converted by AppUtils.toUrlList, plus each origin's
        // APK path, ranked together by sortUrls.
        List listT = AppUtils.toUrlList(strPendingUpdate);
        Iterable<String> iterableUpdateOrigins = prefs2.updateOrigins(context);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableUpdateOrigins, 10));
        Iterator<String> it = iterableUpdateOrigins.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trimEnd(it.next(), '/') + "/app/NovaLink.apk");
        }
        // quiet=true suppresses toasts, and an empty sha256 is passed through to UpdateDownload.
        launchDownload(applicationContext, sortUrls(CollectionsKt.plus(listT, arrayList)), true, "");
    }

    /**
     * Normalizes the candidates again (trim, http/https filter, distinct) without reordering, so
     * the caller's ranking is kept. It then claims updateRunning and queues one UpdateDownload for
     * the whole list.
     */
    public static void launchDownload(Context context, List<String> candidates, boolean quiet, String sha256) {
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(candidates, 10));
        Iterator<String> it = candidates.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim(it.next()).toString());
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            String str2 = (String) obj;
            if (StringsKt.startsWith(str2, "http://", false) || StringsKt.startsWith(str2, "https://", false)) {
                arrayList2.add(obj);
            }
        }
        List urls = CollectionsKt.distinct(arrayList2);
        // With no usable URL nothing is claimed, so updateRunning stays false.
        if (urls.isEmpty()) {
            if (!quiet) {
                showToast(context, "Нет URL обновления");
            }
            return;
        }
        AtomicBoolean atomicBoolean = updateRunning;
        // A download already in progress refuses this one; the pending URL saved by the caller
        // remains.
        if (!atomicBoolean.compareAndSet(false, true)) {
            if (!quiet) {
                showToast(context, "Обновление уже загружается…");
            }
            return;
        }
        if (!quiet) {
            showToast(context, "Загружаю обновление…");
        }
        // On API 26 and later the channel must exist before the first notification on it is
        // posted.
        ensureNotificationChannel(context);
        // Starts with an indeterminate bar at 0 percent.
        showProgressNotification(context, "Загрузка обновления…", 0, true);
        executor.execute(new UpdateDownload(context, urls, sha256));
    }

    /**
     * Compares the lowercased host against two exact host names and one domain suffix. An
     * unparsable URL, or one with no host, gives an empty host and returns false.
     */
    public static boolean isTrustedHost(String str) {
        Object result;
        try {
            String host = Uri.parse(str).getHost();
            if (host == null) {
                host = "";
            }
            result = host.toLowerCase(Locale.ROOT);
        } catch (Throwable th) {
            result = AppUtils.createFailure(th);
        }
        if (result instanceof Failure) {
            result = "";
        }
        String str2 = (String) result;
        if (!str2.equals("nova.example") && !str2.equals("www.nova.example") && !str2.endsWith(".cdn.cloudflare.net")) {
            return false;
        }
        return true;
    }

    /**
     * Hands the message to a MultiTaskRunnable posted on the main thread, so this can be called
     * from the executor.
     */
    public static void showToast(Context context, String message) {
        mainHandler.post(new MultiTaskRunnable(context, 7, message));
    }

    /** Scores an update URL by its host, scheme and port. */
    public static final int rankUrl(String str) {
        // Scoring: +100 if isTrustedHost accepts the URL or it contains the fixed host string, +50
        // for port 8088, +20 for an https IP address not on port 8444, and -10 for an http IP
        // address not on 8088. So an http IP URL on 8088 scores 50, an https IP URL scores 20, and
        // a plain http IP URL scores -10.
        String strLowerCase = str.toLowerCase(Locale.ROOT);
        int i = (isTrustedHost(str) || StringsKt.contains(strLowerCase, "nova.example", false)) ? 100 : 0;
        if (StringsKt.contains(strLowerCase, ":8088", false)) {
            i += 50;
        }
        if (StringsKt.startsWith(strLowerCase, "https://", false) && isIpAddress(str) && !StringsKt.contains(strLowerCase, ":8444", false)) {
            i += 20;
        }
        if (StringsKt.startsWith(strLowerCase, "http://", false) && isIpAddress(str) && !StringsKt.contains(strLowerCase, ":8088", false)) {
            return i - 10;
        }
        return i;
    }

    /**
     * Treats a host as an IP address when it is non-blank and every character other than a dot is
     * a digit. IPv6 hosts contain colons, so they return false.
     */
    public static boolean isIpAddress(String str) {
        Object result;
        try {
            String host = Uri.parse(str).getHost();
            if (host == null) {
                host = "";
            }
            result = host;
        } catch (Throwable th) {
            result = AppUtils.createFailure(th);
        }
        if (result instanceof Failure) {
            result = "";
        }
        String str2 = (String) result;
        if (StringsKt.isBlank(str2)) {
            return false;
        }
        String digits = StringsKt.replace(str2, ".", "", false);
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Streams the file through SHA-256 in 256 KiB reads and returns the digest as 64 lowercase hex
     * characters, two per byte. I/O and digest errors propagate unchecked through sneakyThrow.
     */
    public static String sha256(File file) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                byte[] bArr = new byte[262144];
                while (true) {
                    int i = fileInputStream.read(bArr);
                    // With a non-empty buffer, read returns at least one byte or -1 at end of
                    // stream.
                    if (i <= 0) {
                        break;
                    }
                    messageDigest.update(bArr, 0, i);
                }
            } catch (Throwable th) {
                // Rethrows the original error after closeFinally closes the stream, adding any
                // close failure as suppressed.
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(fileInputStream, th);
                }
            }
            CloseableKt.closeFinally(fileInputStream, null);
            byte[] bArrDigest = messageDigest.digest();
            StringBuilder sb2 = new StringBuilder();
            sb2.append((CharSequence) "");
            int i2 = 0;
            for (byte b : bArrDigest) {
                i2++;
                if (i2 > 1) {
                    sb2.append((CharSequence) "");
                }
                // %02x pads each byte to two lowercase hex digits: byte 10 gives "0a", and byte -1
                // gives "ff".
                sb2.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
            }
            sb2.append((CharSequence) "");
            return sb2.toString();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Creates the update channel once on API 26 and later. It does nothing below that, or when the
     * channel exists, or when the service is unavailable.
     */
    public static void ensureNotificationChannel(Context context) {
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT < 26 || (notificationManager = context.getSystemService(NotificationManager.class)) == null || notificationManager.getNotificationChannel("raldarex_update") != null) {
            return;
        }
        notificationManager.createNotificationChannel(new NotificationChannel("raldarex_update", "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Decides whether this device takes an update. It always does when the installed version is
     * below a positive minVersionCode. Otherwise the rollout percent, clamped to 0..100, is
     * compared with a bucket from 0 to 99 derived from the device id.
     */
    public static boolean shouldUpdate(Context context, int rolloutPercent, int minVersionCode) {
        int versionCode = (int) getVersionCode(context);
        if (minVersionCode > 0 && versionCode < minVersionCode) {
            return true;
        }
        int percent = RangesKt.coerceIn(rolloutPercent, 0, 100);
        if (percent >= 100) {
            return true;
        }
        if (percent <= 0) {
            return false;
        }
        // stable per-device bucket for a staged rollout
        String id = AppUtils.deviceId(context);
        int length = id.length();
        int hash = 0;
        for (int i = 0; i < length; i++) {
            // A 31-multiplier hash masked after each step to stay non-negative. For id "ab" the
            // hash is 97, then 97*31+98 = 3105, and the bucket 3105 % 100 = 5, so this device
            // updates when the percent is above 5.
            hash = hash * 31 + id.charAt(i) & 0x7fffffff;
        }
        return hash % 100 < percent;
    }

    /**
     * Queries every configured origin in parallel and returns the first RemoteVersion produced
     * without an exception. No origins, all tasks failing, or an interruption each give null.
     */
    public static RemoteVersion fetchUpdateInfo(Context context) {
        List<String> list = Prefs.INSTANCE.updateOrigins(context);
        if (list.isEmpty()) {
            return null;
        }
        // The pool size is the origin count clamped to 1..4; with more than four origins, the
        // extra tasks wait for a free thread.
        ExecutorService service = Executors.newFixedThreadPool(RangesKt.coerceIn(list.size(), 1, 4));
        try {
            ArrayList tasks = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (String origin : list) {
                tasks.add(new VersionChecker(context, origin));
            }
            // the first origin that answers wins
            return (RemoteVersion) service.invokeAny(tasks);
        } catch (Exception e) {
            return null;
        } finally {
            // Cancels the tasks still running once a result is chosen or the call fails.
            service.shutdownNow();
        }
    }

    /**
     * Builds a VIEW intent for the APK through FileProvider with authority packageName + ".files",
     * which must match a provider declared for this package. It grants read access to every
     * activity that can handle the intent.
     */
    public static Intent createInstallIntent(Context context, File file) {
        Uri uriBuild = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uriBuild, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // API 33 and later use the ResolveInfoFlags overload; earlier versions use the int flags
        // overload.
        for (ResolveInfo resolveInfo : Build.VERSION.SDK_INT >= 33 ? context.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L)) : context.getPackageManager().queryIntentActivities(intent, 0)) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uriBuild, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * Always notifies with id 42, so repeated calls update one notification instead of adding new
     * ones. It stays ongoing until percent reaches 100.
     */
    public static void showProgressNotification(Context context, String text, int percent, boolean indeterminate) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "raldarex_update");
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setContentTitle("NovaLink");
        builder.setContentText(text);
        // Prevents sound and vibration on each progress update after the first.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(percent < 100);
        builder.setProgress(100, percent, indeterminate);
        notificationManager.notify(42, builder.build());
    }

    /**
     * Posts a separate notification with id 43. Its tap and first action open the installer, and
     * its second action opens MainActivity.
     */
    public static void showReadyNotification(Context context, File file) {
        ensureNotificationChannel(context);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        // Request codes 43 and 44 differ, so the two PendingIntents are not merged. An explicit
        // mutability flag is required on Android 12 and later.
        PendingIntent activity = PendingIntent.getActivity(context, 43, createInstallIntent(context, file), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent activity2 = PendingIntent.getActivity(context, 44, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "raldarex_update");
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setContentTitle("NovaLink — обновление готово");
        builder.setContentText("Нажмите, чтобы установить без перезапуска приложения");
        builder.setContentIntent(activity);
        builder.addAction(0, "Установить", activity);
        builder.addAction(0, "Открыть", activity2);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOngoing(false);
        notificationManager.notify(43, builder.build());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
