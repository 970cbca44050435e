/*
 * Immutable value recording whether sandbox mode is on, with equality and hashing based only on
 * that flag.
 */
package ru.rustore.sdk.pay.internal.sandbox.data;

public final class SandboxMetaInfo {
    public final boolean sandbox;

    public SandboxMetaInfo(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Null and objects of other types are never equal.
        if (!(other instanceof SandboxMetaInfo)) {
            return false;
        }
        SandboxMetaInfo sandboxMetaInfo = (SandboxMetaInfo) other;
        return this.sandbox == sandboxMetaInfo.sandbox;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.sandbox);
    }

    public final String toString() {
        return "MetaInfoDto(sandbox=" + this.sandbox + ")";
    }
}
