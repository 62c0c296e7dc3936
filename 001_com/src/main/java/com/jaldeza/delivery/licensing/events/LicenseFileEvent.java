package com.jaldeza.delivery.licensing.events;

import java.net.URL;
import java.util.Objects;

public class LicenseFileEvent
{
    public enum ModificationKind
    {
        MODIFIED,
        REMOVED
    }

    private URL licenseUrl;
    private ModificationKind kind;

    public LicenseFileEvent(URL licenseUrl, ModificationKind kind)
    {
        this.licenseUrl = licenseUrl;
        this.kind = kind;
    }

    public ModificationKind getKind()
    {
        return kind;
    }

    public URL getLicenseUrl()
    {
        return licenseUrl;
    }

    @Override
    public int hashCode()
    {
        // Mixes both fields so that events equal under equals also hash alike; both fields must be
        // non-null here.
        int result = licenseUrl.hashCode();
        result = 31 * result + kind.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // An instanceof test lets a subclass instance compare equal to a plain event with the same
        // URL and kind.
        if (!(o instanceof LicenseFileEvent))
        {
            return false;
        }
        LicenseFileEvent that = (LicenseFileEvent) o;
        return Objects.equals(licenseUrl, that.licenseUrl) && Objects.equals(kind, that.kind);
    }
}
