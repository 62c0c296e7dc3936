/*
 * Checks a product license at startup and keeps checking it while the service runs, calling a
 * caller-supplied shutdown runnable when the license no longer holds. configure must run first: it
 * stores product metadata, logs the environment, resolves the license file from the file system or
 * the classpath, loads it into a LicenseManager and starts the background trackers. The trackers
 * call recheckLicenseFile and recheckLicenseTime from their own daemon threads, and those handlers
 * either replace the shared licenseManager or trigger shutdown. verifyAndRun then gates the
 * service's start on isProductEnabled.
 */
package com.jaldeza.delivery.licensing;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.licensing.events.LicenseEventHandler;
import com.jaldeza.delivery.licensing.events.LicenseFileEvent;
import com.jaldeza.delivery.licensing.events.LicenseFileTracker;
import com.jaldeza.delivery.licensing.events.LicenseTimeEvent;
import com.jaldeza.delivery.licensing.events.LicenseTimeTracker;
import com.telmerex.licensing.LicenseException;
import com.telmerex.licensing.LicenseManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup license verification handling. If license is invalid the system will stop. The license file used is:
 *
 * <ol>
 * <li>{license file name} - the name passed to configuration</li>
 * <li>otherwise the default file: cd_licenses.xml</li>
 * </ol>
 */
public class LicenseVerifier implements LicenseEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseVerifier.class);

    private static final String DEFAULT_LICENSE_FILE = "cd_licenses.xml";

    /**
     * Expiry is polled hourly and file changes every 30 seconds, handed to the trackers in
     * milliseconds (3,600,000 and 30,000).
     */
    private static final long EXPIRATION_TRACKING_INTERVAL = TimeUnit.HOURS.toMillis(1);
    private static final long FILE_TRACKING_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    /**
     * Both trackers stay null until configure creates them, and the time tracker stays null when
     * the license has no expiry date, so shutdown null-checks each one.
     */
    private LicenseFileTracker licenseUrlTracker = null;
    private LicenseTimeTracker licenseTimeTracker = null;
    /**
     * Replaced from the file tracker's thread on MODIFIED events; null until configure loads a
     * license, and isProductEnabled treats null as disabled.
     */
    private LicenseManager licenseManager;
    private String licenseName;
    private String name;
    private String version;

    private static final String MANIFEST_LOCATION = "META-INF/build.properties";

    private Runnable shutdownRunnable;

    /**
     * Builds the version string based on whether the manifest is present
     * and whether its content is valid.
     *
     * @return version string.
     */
    private String buildVersionString(String buildVersionProperty) {
        // Version lookup order: the named property from the build properties resource if it loads
        // and is non-empty, otherwise the package's Implementation-Version from the jar manifest,
        // which may be null.
        URL manifestURL = getClass().getResource(MANIFEST_LOCATION);

        if (manifestURL != null) {
            LOG.debug("Manifest could not be found. Getting version information from cd-core.");
            try {
                Properties manifestProperties = new Properties();
                manifestProperties.load(manifestURL.openStream());

                if (!manifestProperties.isEmpty()) {
                    // A readable, non-empty file that lacks the property yields "Unknown" instead
                    // of falling back to the package version.
                    return manifestProperties.getProperty(buildVersionProperty, "Unknown");
                }
            } catch (IOException e) {
                LOG.debug("Could not read version information from manifest {}. Getting version information from cd-core.", manifestURL);
            }
        } else {
            LOG.debug("Manifest is not found. Getting version information from cd-core.");
        }
        return this.getClass().getPackage().getImplementationVersion();
    }

    /**
     * Configures the invoker with callback and product meta information.
     *
     * @param licenseFileName        name of the file that contains the licenses.
     * @param productName            name of the product to display in log messages.
     * @param licenseProductName     license product name to check against.
     * @param buildVersionProperty   name of the property which value is used as version.
     * @param shutdownRunnable runnable that should be used to stop the service invoking the verifier.
     * @throws ConfigurationException thrown when the license file is not present in neither location.
     *                                In this case the service will not be started.
     */
    public void configure(String licenseFileName,
                          String productName,
                          String licenseProductName,
                          String buildVersionProperty,
                          Runnable shutdownRunnable) throws ConfigurationException {
        // Failures throw IllegalArgumentException (empty names) or NullPointerException (missing
        // runnable) before the version is read, the environment is logged or any tracker is
        // started.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(productName), "Product name should be specified.");
        this.name = productName;

        Preconditions.checkArgument(!Strings.isNullOrEmpty(licenseProductName), "License product name should be specified.");
        this.licenseName = licenseProductName;

        this.shutdownRunnable = Objects.requireNonNull(shutdownRunnable, "Shutdown runnable is not present.");

        // get version
        this.version = buildVersionString(buildVersionProperty);

        // dump env config
        dumpEnvironment();

        // A null or empty name falls back to the default file, which is then resolved exactly like
        // a configured one.
        licenseFileName = Strings.isNullOrEmpty(licenseFileName) ? DEFAULT_LICENSE_FILE : licenseFileName;
        // obtain license file
        URL licenseUrl = fetchLicenseURL(licenseFileName);
        if (null == licenseUrl) {
            throw new ConfigurationException("License file '" + licenseFileName + "' could not be found.");
        }

        LOG.debug("Handling license file '{}'.", licenseUrl);

        try {
            // A LicenseException from here or the expiry lookup is only logged and skips both
            // trackers; licenseManager can then still be null, so a later verifyAndRun finds the
            // product disabled and shuts down.
            licenseManager = new LicenseManager(licenseUrl, true, getLicenseName());
            Date expiryDate = licenseManager.getProductExpiryDate(getLicenseName());
            if (null != expiryDate) {
                // createInstance rejects an expiry that is not in the future with
                // IllegalArgumentException, which the catch below does not handle, so configure
                // then exits without creating the file tracker.
                licenseTimeTracker = LicenseTimeTracker.createInstance(expiryDate.toInstant(), this, EXPIRATION_TRACKING_INTERVAL);
            }
            licenseUrlTracker = LicenseFileTracker.createInstance(licenseUrl, this, FILE_TRACKING_INTERVAL);
        } catch (LicenseException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void recheckLicenseTime(LicenseTimeEvent licenseTimeEvent) {
        // Runs on the time tracker's thread each hour. For example, with an expiry of 10:00, a
        // check at 10:20 shuts down, while a check at 09:20 only logs the event's expiry string.
        if (Instant.now().isAfter(licenseTimeEvent.getLicenseExpiration())) {
            // Removing its only listener also stops the time tracker, so no further hourly checks
            // reach this object.
            licenseTimeTracker.removeListener(this);
            shutdown();
        } else {
            LOG.info(licenseTimeEvent.getLicenseExpireString());
        }
    }

    @Override
    public void recheckLicenseFile(LicenseFileEvent licenseFileEvent) {
        LOG.debug("Handling event '{}'.", licenseFileEvent.getKind());
        // Runs on the file tracker's thread while its listener lock is held; shutdown's
        // removeListener takes that same lock, which Java's reentrant monitors allow on the same
        // thread.
        switch (licenseFileEvent.getKind()) {
            case MODIFIED:
                URL licenseFile = licenseFileEvent.getLicenseUrl();
                LOG.info("Reloading license manager with license {}.", licenseFile);
                try {
                    // The changed file is loaded into a new manager; the service stops if the
                    // product is no longer enabled in it or if the load fails.
                    licenseManager = new LicenseManager(licenseFile, true, getLicenseName());
                    if (!isProductEnabled()) {
                        shutdown();
                    }
                } catch (LicenseException e) {
                    LOG.error("Licensing error ", e);
                    shutdown();
                }
                break;
            // The file tracker sends REMOVED on every poll while the file's date reads 0, but
            // shutdown unsubscribes on the first one and stops that tracker.
            case REMOVED:
                LOG.error("License file has been removed! Stopping {}...", getName());
                shutdown();
                break;
        }
    }

    /**
     * Expected after configure; runs r on the calling thread only when the loaded license enables
     * the product, otherwise logs and triggers shutdown without running r.
     */
    public void verifyAndRun(Runnable r) {
        if (!isProductEnabled()) {
            LOG.error("License is not valid for product \"{} {}\"", getName(), getVersion());
            shutdown();
        } else {
            r.run();
        }
    }

    /**
     * Unsubscribes from both trackers before running the callback, which also stops their polling
     * loops, so later polls no longer reach this object.
     */
    private void shutdown() {
        LOG.debug("Shutdown is triggered.");
        if (null != this.licenseUrlTracker) {
            this.licenseUrlTracker.removeListener(this);
        }
        if (null != this.licenseTimeTracker) {
            this.licenseTimeTracker.removeListener(this);
        }
        if (null != this.shutdownRunnable) {
            this.shutdownRunnable.run();
        }
    }

    private void dumpEnvironment() {
        LOG.info("********************************************************************************");
        LOG.info("");
        LOG.info("{} {}", getName(), getVersion());
        LOG.info("");
        LOG.info("********************************************************************************");
        LOG.info("");
        LOG.info("System properties:");
        // Logs every system property at INFO, one line per key.
        System.getProperties().forEach((k, v) -> LOG.info("{} = {}", k, v));
        LOG.info("");
        LOG.info("********************************************************************************");
        LOG.info("");
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getName() {
        return name;
    }

    public boolean isProductEnabled() {
        return licenseManager != null && licenseManager.isEnabled(getLicenseName(), true);
    }

    public String getVersion() {
        return version;
    }

    /**
     * Resolution order: a path on the file system (a relative path resolves against the working
     * directory), then the class loader's resources, then resources relative to this class, then
     * the system class loader. It returns null when all of these miss, which configure turns into
     * a ConfigurationException.
     */
    private URL fetchLicenseURL(String licenseFileName) {
        Path path = Paths.get(licenseFileName);
        if (Files.exists(path)) {
            try {
                return path.toUri().toURL();
            } catch (MalformedURLException e) {
                // A path that exists but cannot become a URL falls through to the classpath
                // lookups instead of failing.
                LOG.error("Could not construct URL for " + path.toAbsolutePath() + ".", e);
            }
        }
        // on the classpath
        URL fileURL = getClass().getClassLoader().getResource(licenseFileName);
        if (null == fileURL) {
            fileURL = getClass().getResource(licenseFileName);
        }
        if (null == fileURL) {
            fileURL = ClassLoader.getSystemResource(licenseFileName);
        }
        return fileURL;
    }
}
