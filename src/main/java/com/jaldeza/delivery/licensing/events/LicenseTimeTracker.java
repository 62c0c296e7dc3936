/*
 * Reports the fixed license expiry instant to its listeners on every polling interval from a
 * daemon thread, leaving the listener to decide whether that instant has passed. createInstance
 * only accepts an expiry that is still in the future.
 */
package com.jaldeza.delivery.licensing.events;

import com.google.common.base.Preconditions;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity that triggers the re-check of the license expiration.
 */
public class LicenseTimeTracker extends LicenseTracker {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseTimeTracker.class);

    private Instant expiration = null;

    private LicenseTimeTracker(Instant expireInstant, long interval) {
        super(interval);
        expiration = expireInstant;
    }

    public static LicenseTimeTracker createInstance(Instant expireDate, LicenseEventHandler listener, long interval) {
        Preconditions.checkArgument(expireDate != null, "The expiration date should be set.");
        Preconditions.checkArgument(Instant.now().isBefore(expireDate), "The expiration date should be in the future.");
        Preconditions.checkArgument(listener != null, "The listener should be set.");
        LicenseTimeTracker tracker = new LicenseTimeTracker(expireDate, interval);
        tracker.addListener(listener);
        tracker.runningThread = new Thread(tracker, "LicenseExpirationTracker");
        tracker.runningThread.setDaemon(true);
        tracker.runningThread.start();
        return tracker;
    }

    @Override
    protected void track() {
        LOG.debug("Checking if license is still valid.");
        // A new event is sent on every tick even when nothing has changed; the listener compares
        // it with the current time.
        handleEvent(new LicenseTimeEvent(expiration));
    }
}
