/*
 * Holds one snapshot of an account's subscription state as immutable public fields, with value
 * equality, hashing and a readable dump. The constructor only copies its arguments and validates
 * nothing. equals, hashCode and toString all cover the same fourteen fields, so two snapshots that
 * compare equal also hash alike.
 */
package app.core;

import app.util.StringFormat;

import kotlin.jvm.internal.Intrinsics;

public final class AccountStatus {
    public final boolean enabled;
    public final long expires;
    public final String blockReason;
    public final int daysLeft;
    public final int devicesUsed;
    public final int ipLimit;
    public final String name;
    public final String cabinetUrl;
    public final String error;
    public final boolean hwidEnforce;
    public final boolean live;
    public final boolean ok;
    public final double trafficGb;
    public final double usedGb;

    /**
     * Parameter order differs from field declaration order; it matches the order that equals,
     * hashCode and toString walk through.
     */
    public AccountStatus(boolean ok, String name, long expires, int daysLeft, double usedGb, double trafficGb, boolean enabled, boolean live, String blockReason, int ipLimit, int devicesUsed, boolean hwidEnforce, String cabinetUrl, String error) {
        this.ok = ok;
        this.name = name;
        this.expires = expires;
        this.daysLeft = daysLeft;
        this.usedGb = usedGb;
        this.trafficGb = trafficGb;
        this.enabled = enabled;
        this.live = live;
        this.blockReason = blockReason;
        this.ipLimit = ipLimit;
        this.devicesUsed = devicesUsed;
        this.hwidEnforce = hwidEnforce;
        this.cabinetUrl = cabinetUrl;
        this.error = error;
    }

    /**
     * Compares field by field and returns false at the first difference. String fields go through
     * Intrinsics.areEqual, which treats two nulls as equal.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountStatus)) {
            return false;
        }
        AccountStatus accountStatus = (AccountStatus) other;
        if (this.ok != accountStatus.ok) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, accountStatus.name)) {
            return false;
        }
        if (this.expires != accountStatus.expires) {
            return false;
        }
        if (this.daysLeft != accountStatus.daysLeft) {
            return false;
        }
        // Double.compare is used rather than ==, so NaN equals NaN while 0.0 and -0.0 stay
        // different, which agrees with Double.hashCode.
        if (Double.compare(this.usedGb, accountStatus.usedGb) != 0) {
            return false;
        }
        if (Double.compare(this.trafficGb, accountStatus.trafficGb) != 0) {
            return false;
        }
        if (this.enabled != accountStatus.enabled) {
            return false;
        }
        if (this.live != accountStatus.live) {
            return false;
        }
        if (!Intrinsics.areEqual(this.blockReason, accountStatus.blockReason)) {
            return false;
        }
        if (this.ipLimit != accountStatus.ipLimit) {
            return false;
        }
        if (this.devicesUsed != accountStatus.devicesUsed) {
            return false;
        }
        if (this.hwidEnforce != accountStatus.hwidEnforce) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cabinetUrl, accountStatus.cabinetUrl)) {
            return false;
        }
        return Intrinsics.areEqual(this.error, accountStatus.error);
    }

    public final int hashCode() {
        // Each step adds one field's hash to the running total and multiplies by 31, and the last
        // field is added without a final multiply. String fields go through StringFormat.hashStep
        // with the same multiplier. For ok = true the seed is 1231 × 31 = 38161.
        int result = Boolean.hashCode(this.ok) * 31;
        result = StringFormat.hashStep(this.name, result, 31);
        result = (Long.hashCode(this.expires) + result) * 31;
        result = (Integer.hashCode(this.daysLeft) + result) * 31;
        result = (Double.hashCode(this.usedGb) + result) * 31;
        result = (Double.hashCode(this.trafficGb) + result) * 31;
        result = (Boolean.hashCode(this.enabled) + result) * 31;
        result = (Boolean.hashCode(this.live) + result) * 31;
        result = StringFormat.hashStep(this.blockReason, result, 31);
        result = (Integer.hashCode(this.ipLimit) + result) * 31;
        result = (Integer.hashCode(this.devicesUsed) + result) * 31;
        result = (Boolean.hashCode(this.hwidEnforce) + result) * 31;
        result = StringFormat.hashStep(this.cabinetUrl, result, 31);
        return this.error.hashCode() + result;
    }

    public final String toString() {
        return "AccountStatus(ok=" + this.ok + ", name=" + this.name + ", expires=" + this.expires + ", daysLeft=" + this.daysLeft + ", usedGb=" + this.usedGb + ", trafficGb=" + this.trafficGb + ", enabled=" + this.enabled + ", live=" + this.live + ", blockReason=" + this.blockReason + ", ipLimit=" + this.ipLimit + ", devicesUsed=" + this.devicesUsed + ", hwidEnforce=" + this.hwidEnforce + ", cabinetUrl=" + this.cabinetUrl + ", error=" + this.error + ')';
    }
}
