/*
 * Immutable value holding whether an app is installed; equals, hashCode and toString depend only
 * on that one flag, so two instances with the same flag compare equal and hash alike.
 */
package ru.rustore.sdk.pay.internal.bank.data;

public final class AppInstallationStatus {
    public final boolean installed;

    public AppInstallationStatus(boolean installed) {
        this.installed = installed;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof test also returns false for null.
        if (!(other instanceof AppInstallationStatus)) {
            return false;
        }
        AppInstallationStatus appInstallationStatus = (AppInstallationStatus) other;
        return this.installed == appInstallationStatus.installed;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.installed);
    }

    public final String toString() {
        return "AppInstallationStatus(installed=" + this.installed + ")";
    }
}
