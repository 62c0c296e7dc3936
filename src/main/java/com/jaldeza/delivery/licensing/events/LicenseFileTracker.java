/*
 * Polls the license URL's last-modified time on a daemon thread and reports changes to listeners
 * as LicenseFileEvents. The constructor records the starting time, so the first poll reports
 * nothing for an unchanged file. Each later poll compares the current time with the stored value
 * and sends REMOVED when it reads 0, or MODIFIED when it differs.
 */
package com.jaldeza.delivery.licensing.events;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity that triggers the re-check of the license file modification.
 */
public class LicenseFileTracker extends LicenseTracker {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseFileTracker.class);

    private URL licenseUrl = null;
    private long modificationDate = 0;

    private LicenseFileTracker(URL url, long interval) {
        super(interval);
        licenseUrl = url;
        modificationDate = getLastModificationDate(licenseUrl);
    }

    public static LicenseFileTracker createInstance(URL licenseUrl, LicenseEventHandler listener, long interval) {
        Preconditions.checkArgument(licenseUrl != null, "The license to monitor should be set.");
        Preconditions.checkArgument(listener != null, "The listener should be set.");
        LicenseFileTracker tracker = new LicenseFileTracker(licenseUrl, interval);
        tracker.addListener(listener);
        // The thread starts only after the listener is added, so the first poll already has a
        // listener to notify.
        tracker.runningThread = new Thread(tracker, "LicenseFileTracker");
        tracker.runningThread.setDaemon(true);
        tracker.runningThread.start();
        return tracker;
    }

    @Override
    protected void track() {
        long modificationTime = getLastModificationDate(licenseUrl);
        // A value of 0 covers a missing file, an unreadable URL and a source with no known date.
        // Resetting the stored date means a file that reappears (stored 0, then read 5000) is
        // reported as MODIFIED.
        if (modificationTime == 0) {
            LOG.debug("License file '{}' was removed.", licenseUrl);
            modificationDate = 0;
            handleEvent(new LicenseFileEvent(licenseUrl, LicenseFileEvent.ModificationKind.REMOVED));
        } else if (modificationTime != this.modificationDate) {
            modificationDate = modificationTime;
            LOG.debug("License file '{}' was modified.", licenseUrl);
            handleEvent(new LicenseFileEvent(licenseUrl, LicenseFileEvent.ModificationKind.MODIFIED));
        }
    }

    private long getLastModificationDate(URL url) {
        long date = 0;
        URLConnection uc = null;
        try {
            uc = url.openConnection();
            // Caching is turned off so each poll sees the current date rather than a cached one.
            uc.setUseCaches(false);
            date = uc.getLastModified();
        } catch (IOException e) {
            LOG.trace("Could not get modification date for url" + url.toString() + ".", e);
        } finally {
            if (uc != null) {
                try {
                    // Opening the input stream just to close it releases the connection; for a
                    // missing file this throws, and the exception is ignored.
                    uc.getInputStream().close();
                } catch (IOException e) {
                    //NOP
                }
            }
        }
        return date;
    }
}
