/*
 * Supplies fixed identifying values to a tracer library through the TracerLiteManifest interface;
 * each method returns a constant, and isDisabled reports tracing as on.
 */
package ru.rustore.sdk.pay;

import ru.ok.tracer.manifest.TracerLiteManifest;

public final class TracerLibraryManifest implements TracerLiteManifest {
    @Override
    public String namespace() {
        return "ru.rustore.sdk.pay";
    }

    @Override
    public String appToken() {
        return "appTokenStud";
    }

    @Override
    public String versionName() {
        return "10.1.0";
    }

    @Override
    public String environment() {
        return "release";
    }

    @Override
    public String buildUuid() {
        return "3241d080-be3a-11f0-9f8c-7340085de512";
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}
