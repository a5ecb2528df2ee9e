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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        String body = (String) NetUtil.INSTANCE.withFallback(this.context, versionJsonUrl, 5000, 5000, new S1.q_2(1));
        JSONObject json = new JSONObject(body);
        int versionCode = json.optInt("versionCode");
        if (versionCode <= 0) {
            throw new IllegalArgumentException("bad versionCode");
        }
        String versionName = json.optString("versionName");
        if (R1.i.I0(versionName)) {
            versionName = "новая";
        }
        String url = json.optString("url");
        if (R1.i.I0(url)) {
            url = StringFormat.concat(this.baseUrl, "/app/RALDAREX-VPN.apk");
        }
        AtomicBoolean updateRunning = UpdateManager.updateRunning;
        String origin = R1.i.X0(this.baseUrl, '/');
        String downloadUrl = StringFormat.concat(origin, "/app/RALDAREX-VPN.apk");
        String candidate = R1.i.W0(url).toString();
        // The published URL replaces the default one only if it passes the port and host checks.
        if (!R1.i.I0(candidate)) {
            String lowerCase = candidate.toLowerCase(Locale.ROOT);
            if (!R1.i.C0(lowerCase, ":8088/", false)
                    && ((R1.q_2.B0(lowerCase, "http://", false) && UpdateManager.isIpAddress(candidate))
                            || !UpdateManager.isTrustedHost(candidate) || UpdateManager.isTrustedHost(origin))) {
                downloadUrl = candidate;
            }
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        linkedHashSet.add(downloadUrl);
        linkedHashSet.add(this.baseUrl.concat("/app/RALDAREX-VPN.apk"));
        JSONArray mirrors = json.optJSONArray("mirrors");
        if (mirrors != null) {
            int length = mirrors.length();
            for (int i2 = 0; i2 < length; i2++) {
                JSONObject mirror = mirrors.optJSONObject(i2);
                String mirrorUrl = mirror != null ? R1.i.W0(mirror.optString("url")).toString() : null;
                if (mirrorUrl == null) {
                    mirrorUrl = "";
                }
                if (R1.i.I0(mirrorUrl)) {
                    mirrorUrl = R1.i.W0(mirrors.optString(i2)).toString();
                }
                if (R1.q_2.B0(mirrorUrl, "http://", false) || R1.q_2.B0(mirrorUrl, "https://", false)) {
                    linkedHashSet.add(mirrorUrl);
                }
            }
        }
        Iterator iterator = Prefs.INSTANCE.updateOrigins(this.context).iterator();
        while (iterator.hasNext()) {
            linkedHashSet.add(R1.i.X0((String) iterator.next(), '/') + "/app/RALDAREX-VPN.apk");
        }
        ArrayList urls = new ArrayList();
        Iterator urlIterator = linkedHashSet.iterator();
        while (urlIterator.hasNext()) {
            Object next = urlIterator.next();
            if (!R1.i.I0((String) next)) {
                urls.add(next);
            }
        }
        List mirrorList = x1.i.M(urls);
        String sha256 = R1.i.W0(json.optString("sha256")).toString().toLowerCase(Locale.ROOT);
        int rolloutPct = B1.g_2.l(json.optInt("ota_rollout_pct", 100), 0, 100);
        int forceCode = json.optInt("ota_force_code", 0);
        if (forceCode < 0) {
            versionChecker = this;
            forceCode = 0;
        } else {
            versionChecker = this;
        }
        return new RemoteVersion(versionCode, versionName, downloadUrl, versionChecker.baseUrl, mirrorList, sha256, rolloutPct, forceCode);
    }
}
