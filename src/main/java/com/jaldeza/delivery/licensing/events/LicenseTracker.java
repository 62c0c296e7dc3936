/*
 * Base for the polling trackers: each instance runs a loop that sleeps for the interval, then
 * calls the subclass's track, which reports results to the registered listeners through
 * handleEvent. Subclasses must set runningThread before stop is used, as their createInstance
 * methods do. The loop ends once stop clears the running flag, which removeListener also triggers
 * when the last listener leaves.
 */
package com.jaldeza.delivery.licensing.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LicenseTracker implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseTracker.class);

    private static final long THREAD_DIE_WAIT = TimeUnit.SECONDS.toMillis(1);

    private final List<LicenseEventHandler> listeners = new ArrayList<>();
    private long interval;
    protected Thread runningThread;
    // Set before the thread starts, so a stop that comes before run begins is kept.
    private volatile boolean running = true;

    protected LicenseTracker(long interval) {
        // A zero or negative interval becomes one day (86,400,000 ms) rather than a loop with no
        // pause.
        this.interval = interval > 0 ? interval : TimeUnit.DAYS.toMillis(1);
    }

    public void addListener(LicenseEventHandler listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(LicenseEventHandler listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                stop();
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                LOG.info("Tracker thread was interrupted.");
            }

            if (running) {
                track();
            }
        }
    }

    public void stop() {
        LOG.debug("Stopping License Tracker");
        this.running = false;
        try {
           this.runningThread.interrupt();
           // Waits at most one second for the loop to exit, then returns either way.
           this.runningThread.join(THREAD_DIE_WAIT);
           LOG.debug("License Tracker has stopped");
        } catch (InterruptedException e) {
            LOG.error("Unable to wait for LicenseTracker to stop: {}", e.getMessage());
            // Restores the caller's interrupt status, which join cleared when it threw.
            Thread.currentThread().interrupt();
        }
    }

    protected abstract void track();

    protected void handleEvent(LicenseFileEvent event) {
        // Listeners are called on the tracker thread while the list lock is held. A copy is
        // walked because a listener may remove itself, as LicenseVerifier does on shutdown.
        synchronized (listeners) {
            new ArrayList<>(listeners).forEach(x -> x.recheckLicenseFile(event));
        }
    }

    protected void handleEvent(LicenseTimeEvent event) {
        synchronized (listeners) {
            new ArrayList<>(listeners).forEach(x -> x.recheckLicenseTime(event));
        }
    }
}
