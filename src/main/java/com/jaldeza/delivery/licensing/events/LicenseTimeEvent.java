package com.jaldeza.delivery.licensing.events;

import java.time.Duration;
import java.time.Instant;

/**
 * Event carrying the license expiration, fired on every check of the license time.
 */
public class LicenseTimeEvent {

    private final Instant licenseExpiration;

    public LicenseTimeEvent(Instant licenseExpiration) {
        this.licenseExpiration = licenseExpiration;
    }

    public Instant getLicenseExpiration() {
        return licenseExpiration;
    }

    public String getLicenseExpireString() {
        long days = Duration.between(Instant.now(), licenseExpiration).toDays();
        return "License expires on " + licenseExpiration + " (in " + days + " days).";
    }
}
