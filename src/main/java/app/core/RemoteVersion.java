/*
 * Carries one parsed description of a published app build. It holds the version number and name,
 * the chosen download URL, the base it was read from, the ordered list of download addresses, the
 * expected SHA-256 text and the rollout settings. Instances are immutable values: equals compares
 * all eight fields and hashCode folds the same eight together.
 */
package app.core;

import app.util.StringFormat;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RemoteVersion {
    public final int otaForceCode;
    public final int otaRolloutPct;
    public final String origin;
    public final List<String> mirrors;
    public final String sha256;
    public final String url;
    public final String versionName;
    public final int versionCode;

    /**
     * url and origin must be non-null or construction throws. The other references are stored as
     * given, and mirrors keeps the caller's list object.
     */
    public RemoteVersion(int versionCode, String versionName, String url, String origin, List mirrors, String sha256, int otaRolloutPct, int otaForceCode) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(origin, "origin");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.origin = origin;
        this.mirrors = mirrors;
        this.sha256 = sha256;
        this.otaRolloutPct = otaRolloutPct;
        this.otaForceCode = otaForceCode;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RemoteVersion)) {
            return false;
        }
        RemoteVersion remoteVersion = (RemoteVersion) other;
        if (this.versionCode != remoteVersion.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, remoteVersion.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, remoteVersion.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.origin, remoteVersion.origin)) {
            return false;
        }
        // Lists compare by their own equals, so the same URLs in a different order make two
        // versions unequal.
        if (!Intrinsics.areEqual(this.mirrors, remoteVersion.mirrors)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, remoteVersion.sha256)) {
            return false;
        }
        return this.otaRolloutPct == remoteVersion.otaRolloutPct && this.otaForceCode == remoteVersion.otaForceCode;
    }

    public final int hashCode() {
        // Reads from the inside out. versionCode × 31 is the seed, then versionName, url and
        // origin are folded in through StringFormat.hashStep. Next the mirrors hash is added and
        // multiplied by 31, sha256 is folded in, and otaRolloutPct is added and multiplied by 31.
        // otaForceCode is added last with no multiply.
        return Integer.hashCode(this.otaForceCode) + ((Integer.hashCode(this.otaRolloutPct) + StringFormat.hashStep(this.sha256, (this.mirrors.hashCode() + StringFormat.hashStep(this.origin, StringFormat.hashStep(this.url, StringFormat.hashStep(this.versionName, Integer.hashCode(this.versionCode) * 31, 31), 31), 31)) * 31, 31)) * 31);
    }

    public final String toString() {
        return "RemoteVersion(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", url=" + this.url + ", origin=" + this.origin + ", mirrors=" + this.mirrors + ", sha256=" + this.sha256 + ", otaRolloutPct=" + this.otaRolloutPct + ", otaForceCode=" + this.otaForceCode + ')';
    }
}
