package com.jaldeza.delivery.licensing.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LicenseTracker represents a base implementation for license trackers
 */
public abstract class LicenseTracker implements Runnable
{
    private static final Logger LOG = LoggerFactory.getLogger(LicenseTracker.class);
    private static final long THREAD_DIE_WAIT = TimeUnit.SECONDS.toMillis(1);

    /**
     * Handlers notified of license events.
     */
    private final List<LicenseEventHandler> listeners = new ArrayList<>();

    /**
     * Speed of the check.
     */
    private long interval;

    /**
     * the running thread for this tracker (the one that checks periodically if the license has changed)
     */
    private Thread runningThread;

    /**
     * State of this tracker, once this reaches false, the thread dies.
     */
    private volatile boolean running = false;

    /**
     * Creates a tracker that checks at the given interval.
     *
     * @param interval the check interval in milliseconds
     */
    protected LicenseTracker(long interval)
    {
        // make sure we have a valid interval (if not we assume the default of 1 day)
        this.interval = interval > 0 ? interval : TimeUnit.DAYS.toMillis(1);
    }

    public void addListener(LicenseEventHandler listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(LicenseEventHandler listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
            // Removing the last listener stops the thread. Nothing here restarts it if a listener
            // is added later.
            if (listeners.isEmpty())
            {
                stop();
            }
        }
    }

    @Override
    public void run()
    {
        running = true;
        while (running)
        {
            try
            {
                // Sleeps before the first check, so track() first runs one full interval after the
                // thread starts, not at once.
                Thread.sleep(interval);
            }
            catch (InterruptedException interrupted)
            {
                LOG.info("Tracker thread was interrupted.");
                // Restores the interrupt status for the thread's owner. The return ends tracking
                // without a further track() call.
                Thread.currentThread().interrupt();
                return;
            }
            track();
        }
    }

    protected Thread getRunningThread()
    {
        return runningThread;
    }

    protected void setRunningThread(Thread runningThread)
    {
        this.runningThread = runningThread;
    }

    /**
     * Will stop the running thread (by setting it's running state to false) and try to join with the running thread
     */
    public void stop()
    {
        LOG.debug("Stopping License Tracker");
        // The flag is cleared before the interrupt. If the thread is inside track() rather than
        // sleeping, it still finishes that call and then leaves the loop on the next check.
        running = false;
        try
        {
            runningThread.interrupt();
            // Waits at most THREAD_DIE_WAIT (1000 ms). If track() is still running after that,
            // stop() returns anyway with the thread alive.
            runningThread.join(THREAD_DIE_WAIT);
            LOG.debug("License Tracker has stopped");
        }
        catch (InterruptedException interrupted)
        {
            LOG.error("Interruption detected");
            Thread.currentThread().interrupt();
        }
    }

    protected abstract void track();

    /**
     * Handling a fired license file event, by notifying all listeners.
     *
     * @param event the license file event
     */
    protected void handleEvent(LicenseFileEvent event)
    {
        synchronized (listeners)
        {
            // Handlers run while this lock is held. addListener and removeListener from other
            // threads wait until every handler has returned.
            listeners.iterator().forEachRemaining(x -> x.recheckLicenseFile(event));
        }
    }

    /**
     * Handling a fired license time event, by notifying all listeners.
     *
     * @param event the license time event
     */
    protected void handleEvent(LicenseTimeEvent event)
    {
        synchronized (listeners)
        {
            listeners.iterator().forEachRemaining(x -> x.recheckLicenseTime(event));
        }
    }
}
