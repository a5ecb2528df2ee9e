/*
 * Runs one of two HTTP jobs on a connection it is handed, chosen by kind. Kind 0 sends the
 * JSONObject in second, with the Context in first, through AppUtils.httpPostJson. Any other kind
 * streams the response body into the File in second and reports progress through the
 * ProgressReporter in first. In both cases the connection is disconnected when the job ends,
 * whether it succeeds or fails. The download path throws on non-2xx responses, on files of 100 KiB
 * or less, and on bodies shorter than the advertised length.
 */
package app.core;

import android.content.Context;

import app.support.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class DownloadTask implements Function1<Object, Object> {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * first and second are untyped and their expected types depend on kind; a mismatch fails with
     * ClassCastException inside invoke.
     */
    public DownloadTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.kind) {
                case 0:
                    Intrinsics.checkNotNullParameter((HttpURLConnection) arg, "conn");
                    try {
                        return AppUtils.httpPostJson((Context) this.first, (JSONObject) this.second, (HttpURLConnection) arg, false);
                    } finally {
                        ((HttpURLConnection) arg).disconnect();
                    }
                default:
                    ProgressReporter progressReporter = (ProgressReporter) this.first;
                    File file = (File) this.second;
                    HttpURLConnection connection = (HttpURLConnection) arg;
                    Intrinsics.checkNotNullParameter(connection, "connection");
                    try {
                        connection.setInstanceFollowRedirects(true);
                        connection.setRequestProperty("User-Agent", "RALDAREX-VPN-Updater/1.9.27");
                        connection.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
                        int responseCode = connection.getResponseCode();
                        // Only status 200–299 is accepted; a 304 or 404, for example, aborts
                        // before anything is written to the file.
                        if (200 > responseCode || responseCode >= 300) {
                            throw new IllegalArgumentException(("Сервер обновлений ответил " + responseCode).toString());
                        }
                        // getContentLengthLong gives -1 when the length is unknown, and the clamp
                        // keeps every unknown case at exactly -1. Later checks treat that as no
                        // length because they test for > 0.
                        long contentLengthLong = RangesKt.coerceAtLeast(connection.getContentLengthLong(), -1L);
                        // An initial (0, length) report lets the notification appear before the
                        // first byte arrives.
                        progressReporter.invoke(0L, contentLengthLong);
                        InputStream inputStream = connection.getInputStream();
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                byte[] buffer = new byte[262144];
                                long reported = 0;
                                long total = 0;
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read <= 0) {
                                        break;
                                    }
                                    fileOutputStream.write(buffer, 0, read);
                                    total += read;
                                    // Report progress every 256 KiB and once the whole file has arrived.
                                    if (total - reported >= 262144 || (contentLengthLong > 0 && total == contentLengthLong)) {
                                        progressReporter.invoke(Long.valueOf(total), Long.valueOf(contentLengthLong));
                                        reported = total;
                                    }
                                }
                                fileOutputStream.flush();
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(fileOutputStream, e);
                                throw e;
                            }
                            // The output stream is flushed and closed before file.length is read,
                            // so the size check sees every written byte.
                            CloseableKt.closeFinally(fileOutputStream, null);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(inputStream, e);
                            throw e;
                        }
                        CloseableKt.closeFinally(inputStream, null);
                        // Anything of 102400 bytes (100 KiB) or less is rejected as not a usable
                        // package, whatever the server announced.
                        if (file.length() <= 102400) {
                            throw new IllegalArgumentException("Файл обновления пустой или повреждён");
                        }
                        // Truncation can only be detected when the server sent a length; with -1
                        // this check is skipped. Example: 5000000 bytes expected and 4800000 on
                        // disk throws IllegalStateException.
                        if (contentLengthLong > 102400 && file.length() < contentLengthLong) {
                            throw new IllegalStateException(("Загрузка оборвалась (" + file.length() + " из " + contentLengthLong + ")").toString());
                        }
                        return Unit.INSTANCE;
                    } finally {
                        connection.disconnect();
                    }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Lets checked exceptions from the I/O above escape invoke without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
