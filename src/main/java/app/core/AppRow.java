/*
 * Immutable pair of a package name and a display label, compared by value: equals matches both
 * fields with null-tolerant checks, and hashCode combines them as 31 times the package hash plus
 * the label hash.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class AppRow {
    public final String pkg;
    public final String label;

    public AppRow(String pkg, String label) {
        this.pkg = pkg;
        this.label = label;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppRow)) {
            return false;
        }
        AppRow appRow = (AppRow) other;
        if (!Intrinsics.areEqual(this.pkg, appRow.pkg)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, appRow.label)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on both fields directly, so it expects pkg and label to be non-null.
        int result = this.pkg.hashCode() * 31;
        return this.label.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AppRow(pkg=" + this.pkg + ", label=" + this.label + ")";
    }
}
