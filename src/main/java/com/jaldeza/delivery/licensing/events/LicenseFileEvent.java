/*
 * Value passed from the file tracker to its listeners, pairing the watched license URL with
 * whether the file changed or disappeared. Equality and hashing cover both fields, so two reports
 * of the same change compare equal.
 */
package com.jaldeza.delivery.licensing.events;

import java.net.URL;
import java.util.Objects;

/**
 * Event detailing license events in the file.
 */
public class LicenseFileEvent {

    /**
     * Possible kind of the event.
     */
    public enum ModificationKind {

        MODIFIED,
        REMOVED
    }

    private URL licenseUrl;
    private ModificationKind kind;

    public LicenseFileEvent(URL licenseUrl, ModificationKind kind) {
        this.licenseUrl = licenseUrl;
        this.kind = kind;
    }

    public ModificationKind getKind() {
        return kind;
    }

    public URL getLicenseUrl() {
        return licenseUrl;
    }

    @Override
    public int hashCode() {
        // Dereferences both fields, so hashing needs a non-null URL and kind even though equals
        // accepts nulls.
        int result = licenseUrl.hashCode();
        result = 31 * result + kind.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LicenseFileEvent)) {
            return false;
        }
        LicenseFileEvent that = (LicenseFileEvent) o;
        return Objects.equals(licenseUrl, that.licenseUrl) &&
                Objects.equals(kind, that.kind);
    }
}
