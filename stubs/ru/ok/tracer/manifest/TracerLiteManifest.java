// Stand-in for the tracer library's manifest interface (ru.ok.tracer, not served): only the
// members that TracerLibraryManifest overrides.
package ru.ok.tracer.manifest;

public interface TracerLiteManifest {
    String namespace();

    String appToken();

    String versionName();

    String environment();

    String buildUuid();

    boolean isDisabled();
}
