/*
 * Reads version.json under a base URL and turns it into a RemoteVersion. It chooses a primary
 * download URL and builds an ordered, duplicate-free list of download addresses. The body arrives
 * through NetUtil.withFallback with a BodyReader and is parsed as JSON, and call blocks while that
 * request runs. A missing or bad versionCode aborts, while other missing fields fall back to
 * defaults.
 */
package app.core;

import android.content.Context;

import app.util.StringFormat;

import com.raldarex.vpn.NetUtil;
import com.raldarex.vpn.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class VersionChecker implements Callable {
    public final Context context;
    public final String baseUrl;

    public VersionChecker(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    @Override
    public final Object call() throws JSONException {
        VersionChecker versionChecker;
        String versionJsonUrl = this.baseUrl + "/app/version.json";
        String body = (String) NetUtil.INSTANCE.withFallback(this.context, versionJsonUrl, 5000, 5000, new BodyReader());
        JSONObject json = new JSONObject(body);
        int versionCode = json.optInt("versionCode");
        // optInt gives 0 for a missing or non-numeric key, so those cases fail here along with
        // negative values.
        if (versionCode <= 0) {
            throw new IllegalArgumentException("bad versionCode");
        }
        String versionName = json.optString("versionName");
        // A blank name is replaced by a fixed placeholder label.
        if (StringsKt.isBlank(versionName)) {
            versionName = "новая";
        }
        String url = json.optString("url");
        if (StringsKt.isBlank(url)) {
            url = StringFormat.concat(this.baseUrl, "/app/RALDAREX-VPN.apk");
        }
        // Trailing slashes are stripped so the default URL does not get a doubled slash: a base of
        // "x/" yields "x/app/…", not "x//app/…".
        String origin = StringsKt.trimEnd(this.baseUrl, '/');
        String downloadUrl = StringFormat.concat(origin, "/app/RALDAREX-VPN.apk");
        String candidate = StringsKt.trim(url).toString();
        // The published URL replaces the default one only if it passes the port and host checks.
        if (!StringsKt.isBlank(candidate)) {
            String lowerCase = candidate.toLowerCase(Locale.ROOT);
            // The published URL is taken when it does not contain ":8088/" and at least one of
            // these holds: it is plain http to an address UpdateManager.isIpAddress accepts,
            // UpdateManager.isTrustedHost rejects it, or isTrustedHost accepts the origin.
            // Otherwise downloadUrl stays at the default under the trimmed origin.
            if (!StringsKt.contains(lowerCase, ":8088/", false)
                    && ((StringsKt.startsWith(lowerCase, "http://", false) && UpdateManager.isIpAddress(candidate))
                            || !UpdateManager.isTrustedHost(candidate) || UpdateManager.isTrustedHost(origin))) {
                downloadUrl = candidate;
            }
        }
        // Insertion order becomes fallback order, and duplicates drop out. The chosen URL goes
        // first, then the package path under the untrimmed base, then mirrors, then stored update
        // origins. If the base has no trailing slash and the published URL was rejected, the
        // second add repeats the first and is ignored.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        linkedHashSet.add(downloadUrl);
        linkedHashSet.add(this.baseUrl.concat("/app/RALDAREX-VPN.apk"));
        JSONArray mirrors = json.optJSONArray("mirrors");
        if (mirrors != null) {
            int length = mirrors.length();
            for (int i2 = 0; i2 < length; i2++) {
                JSONObject mirror = mirrors.optJSONObject(i2);
                String mirrorUrl = mirror != null ? StringsKt.trim(mirror.optString("url")).toString() : null;
                if (mirrorUrl == null) {
                    mirrorUrl = "";
                }
                if (StringsKt.isBlank(mirrorUrl)) {
                    mirrorUrl = StringsKt.trim(mirrors.optString(i2)).toString();
                }
                if (StringsKt.startsWith(mirrorUrl, "http://", false) || StringsKt.startsWith(mirrorUrl, "https://", false)) {
                    linkedHashSet.add(mirrorUrl);
                }
            }
        }
        Iterator iterator = Prefs.INSTANCE.updateOrigins(this.context).iterator();
        while (iterator.hasNext()) {
            linkedHashSet.add(StringsKt.trimEnd((String) iterator.next(), '/') + "/app/RALDAREX-VPN.apk");
        }
        ArrayList urls = new ArrayList();
        Iterator urlIterator = linkedHashSet.iterator();
        while (urlIterator.hasNext()) {
            Object next = urlIterator.next();
            if (!StringsKt.isBlank((String) next)) {
                urls.add(next);
            }
        }
        List mirrorList = CollectionsKt.toList(urls);
        // The hash text is trimmed and lowercased, and a missing key gives an empty string.
        String sha256 = StringsKt.trim(json.optString("sha256")).toString().toLowerCase(Locale.ROOT);
        // Rollout defaults to 100 and is clamped, so 150 becomes 100 and -5 becomes 0. A negative
        // force code is reset to 0 below.
        int rolloutPct = RangesKt.coerceIn(json.optInt("ota_rollout_pct", 100), 0, 100);
        int forceCode = json.optInt("ota_force_code", 0);
        if (forceCode < 0) {
            versionChecker = this;
            forceCode = 0;
        } else {
            versionChecker = this;
        }
        // origin records the base as passed rather than the slash-trimmed form, and mirrorList
        // already starts with downloadUrl.
        return new RemoteVersion(versionCode, versionName, downloadUrl, versionChecker.baseUrl, mirrorList, sha256, rolloutPct, forceCode);
    }
}
