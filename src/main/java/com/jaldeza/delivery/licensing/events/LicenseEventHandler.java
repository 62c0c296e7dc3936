package com.jaldeza.delivery.licensing.events;

/**
 * Receives the events fired by the license trackers.
 */
public interface LicenseEventHandler {

    void recheckLicenseFile(LicenseFileEvent licenseFileEvent);

    void recheckLicenseTime(LicenseTimeEvent licenseTimeEvent);
}
