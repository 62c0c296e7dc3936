package com.telmerex.services;

import com.jaldeza.web.licensing.LicenseManager;
import com.jaldeza.web.licensing.events.LicenseEventHandler;
import com.jaldeza.web.licensing.events.LicenseFileEvent;
import com.jaldeza.web.licensing.events.LicenseFileTracker;
import com.jaldeza.web.licensing.events.LicenseTimeEvent;
import com.jaldeza.web.licensing.events.LicenseTimeTracker;
import com.jaldeza.web.licensing.events.LicenseTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Base class for licensed services. Subclasses supply names, configuration and the logger. The
 * license file and expiry trackers call back into updateLicenseFile and updateLicenseTime.
 */
public abstract class BaseService implements LicenseEventHandler {

	// constants to retrieve version number
	protected static final String VERSION_RELEASE = "TCD-release-version";
	protected static final String VERSION_RELEASE_BUILD = "TCD-build-version";

	protected static final String CONFIG_LICENSE = "License";

	protected static final String DEFAULT_LICENSE_FILE = "cd_licenses.xml";

	private static final int HALF_MINUTE = 30;
	private static final String DIVIDER_LINE = "********************************************************************************";

	// licensing
	private volatile LicenseFileTracker licenseFileTracker = null;
	private volatile LicenseTracker licenseTimeTracker = null;
	private volatile LicenseManager licenseManager = null;
	private volatile URL licenseURL;
	private volatile Date expiryDate = null;
	private volatile boolean limited = false;

	/**
	 * @return the expiryDate
	 */
	protected Date getExpiryDate() {
		return expiryDate;
	}

	/**
	 * @param expiryDate
	 *            the expiryDate to set
	 */
	protected void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * @return the licenseTimeTracker
	 */
	protected LicenseTracker getLicenseTimeTracker() {
		return licenseTimeTracker;
	}

	/**
	 * @param licenseTimeTracker
	 *            the licenseTimeTracker to set
	 */
	protected void setLicenseTimeTracker(LicenseTracker licenseTimeTracker) {
		this.licenseTimeTracker = licenseTimeTracker;
	}

	/**
	 * @return the licenseFileTracker
	 */
	protected LicenseFileTracker getLicenseFileTracker() {
		return licenseFileTracker;
	}

	/**
	 * @param licenseFileTracker
	 *            the licenseFileTracker to set
	 */
	protected void setLicenseFileTracker(LicenseFileTracker licenseFileTracker) {
		this.licenseFileTracker = licenseFileTracker;
	}

	/**
	 * @param licenseManager
	 *            the licenseManager to set
	 */
	protected void setLicenseManager(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	/**
	 * logInfo runs inside this constructor, so the subclass's getLogger, getProductName,
	 * getManifestURL and getConfigFileName run before subclass fields are initialised. They must
	 * not depend on those fields.
	 */
	protected BaseService(boolean limited) {
		this.limited = limited;
		logInfo();
	}

	/**
	 * Order matters. licenseURL must be located before getLicenseManager builds the manager from
	 * it. Existing tracker references are dropped and recreated on every call that gets past the
	 * limited-mode check.
	 */
	protected void processLicensing() {
		// find the licence path

		locateAndLoadLicenseFile();

		// get an initial license manager if it doesn't exist

		this.getLicenseManager();

		getLogger().info("");
		getLogger().info(DIVIDER_LINE);
		getLogger().info(
				"Checking if product " + this.getProductName()
						+ " is enabled....");

		boolean enabled = isProductEnabled();
		if (enabled) {
			getLogger().info("{} is enabled ", this.getProductName());
		} else if (this.limited) {
			getLogger().info("{} is running in limited mode",
					this.getProductName());
		}

		getLogger().info(DIVIDER_LINE);
		getLogger().info("");
		// Only limited mode without an enabled product skips the trackers. An unlimited service
		// that is not enabled still starts them.
		if (this.limited && !enabled) {
			return;
		}
		licenseFileTracker = null;
		licenseTimeTracker = null;

		// getFile gives only the URL path. A license resource that is not a plain file, such as
		// one inside a jar, maps to no existing file, so no file tracker is created.
		File licenseFile = new File(licenseURL.getFile());

		if (licenseFile.exists()) {
			// Trigger licence file check every 30 seconds.
			licenseFileTracker = LicenseFileTracker.createInstance(licenseFile,
					this, TimeUnit.SECONDS.toMillis(HALF_MINUTE));
		}
		// A null expiry date starts no time tracker.
		expiryDate = licenseManager.getProductExpiryDate(this
				.getLicenseProductName());
		if (expiryDate != null) {
			// Trigger license time check every day.
			licenseTimeTracker = LicenseTimeTracker.createInstance(expiryDate,
					this, TimeUnit.DAYS.toMillis(1));
		}
	}

	/**
	 * Lazily created from the current licenseURL. updateLicenseFile sets the field to null to
	 * force a rebuild.
	 */
	private LicenseManager getLicenseManager() {
		if (licenseManager == null) {
			licenseManager = new LicenseManager(licenseURL, this.limited,
					this.getLicenseProductName());
		}
		return licenseManager;
	}

	/**
	 * False until a license manager has been created.
	 */
	public boolean isProductEnabled() {
		return licenseManager != null
				&& licenseManager.isEnabled(this.getLicenseProductName(),
						this.limited);
	}

	/**
	 * The configured name wins over cd_licenses.xml. Lookup order: this class's loader, the system
	 * class loader, then a path relative to the working directory. A missing file only logs a
	 * warning; licenseURL still gets a file URL and the failure is left to the license manager.
	 */
	private void locateAndLoadLicenseFile() {
		String licenseFileName = DEFAULT_LICENSE_FILE;

		Optional<String> licenseConfigurationFileName = (getConfigurationLicenseFileName());
		licenseFileName = licenseConfigurationFileName.orElse(licenseFileName);

		licenseURL = this.getClass().getClassLoader()
				.getResource(licenseFileName);

		if (licenseURL == null) {
			licenseURL = ClassLoader.getSystemResource(licenseFileName);
		}
		if (licenseURL == null) {

			File licenseFile = new File(licenseFileName);
			if (!licenseFile.exists()) {
				getLogger().warn(
                        "Attempt to use license file {} failed, file does not exist. A LicenseException will be thrown.",
                        licenseFileName);
			}
			licenseURL = getURL(licenseFile);
		}
	}

	protected abstract Optional<String> getConfigurationLicenseFileName();

	protected void logInfo() {

		getLogger().info(DIVIDER_LINE);
		getLogger().info(getVersion());
		getLogger().info(DIVIDER_LINE);

		// log properties
		getLogger().info("System properties:");
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			getLogger().info(entry.getKey() + " = " + entry.getValue());
		}

		getLogger().info("");
		getLogger().info(
				"Using configuration: {}",
				this.getClass().getClassLoader()
						.getResource(getConfigFileName()));
		getLogger().info(DIVIDER_LINE);
		getLogger().info("");

	}

	/**
	 * Get the version number from the manifest.
	 */
	public String getVersion() {
		// The manifest is read as Properties, which accepts its "Key: value" lines. Example:
		// product name P, release R and build B give "P R (B)". Without the release entry, only
		// the product name is returned.
		StringBuilder version = new StringBuilder(getProductName());
		URL manifestURL = getManifestURL();

		if (manifestURL == null) {
			getLogger().error(
					"Could not read version information from null manifest");
		} else { // open the manifest to read versions
			try (InputStream inStream = manifestURL.openStream()) {
				Properties manifest = new Properties();
				manifest.load(inStream);
				String versionString = (String) manifest
						.get(VERSION_RELEASE);
				String buildVersion = (String) manifest
						.get(VERSION_RELEASE_BUILD);
				if (versionString != null) {
					version.append(" ");
					version.append(versionString);
					version.append(" (");
					version.append(buildVersion);
					version.append(")");
				}
			} catch (IOException e) {
				getLogger().error(
						"Could not read version information from manifest "
								+ manifestURL, e);
			}

		}
		return version.toString();
	}

	/**
	 * Return an URL object for the given file.
	 * 
	 * @param licenseFile
	 * @return URL object or null
	 */
	private URL getURL(File licenseFile) {
		URL result = null;
		if (licenseFile != null) {
			try {
				result = licenseFile.toURI().toURL();
			} catch (MalformedURLException e) {
				getLogger().error(
						"Could not set location of license file as URL: "
								+ licenseFile.getAbsolutePath(), e);
			}
		}
		return result;
	}

	/**
	 * We will flush the instance if the license has expired.
	 */
	public void updateLicenseTime(LicenseTimeEvent licenseTimeEvent) {
		// On expiry the listener is removed, so flushInstance runs once for this tracker.
		if (licenseTimeEvent.isLicenseExpired()) {
			flushInstance();
			licenseTimeTracker.removeListener(this);
		} else {
			// log a message with warning date
			getLogger().info(licenseTimeEvent.getLicenseExpireString());
		}
	}

	/**
	 * Actions for these events:
	 * 
	 * Created or changed
	 * <ul>
	 * <li>Reload the licenseManager</li>
	 * <li>Check whether the product is enabled</li>
	 * </ul>
	 * Removed :
	 * <ul>
	 * <li>Flush the instance and stop listening to the file tracker</li>
	 * </ul>
	 */
	public void updateLicenseFile(LicenseFileEvent licenseFileEvent) {
		// Points licenseURL at the new file, then clears the manager so getLicenseManager rebuilds
		// it from that file. The result of isProductEnabled is not used here.
		if (licenseFileEvent.isChanged() || licenseFileEvent.isCreated()) {
			File licenseFile = licenseFileEvent.getNewLicenseFile();
			licenseURL = getURL(licenseFile);
			getLogger().info("Reloading licensemanager for file {}",
					licenseURL);
			// cause us to reload the license file
			licenseManager = null;
			getLicenseManager();
			isProductEnabled();
		} else if (licenseFileEvent.isRemoved()) {
			getLogger()
					.error("License file has been removed! Flushing Controller...");
			flushInstance();
			// After removal this service receives no further events from the file tracker.
			licenseFileTracker.removeListener(this);
		}
	}

	/**
	 * Get the name of the configuration file.
	 */
	protected abstract String getConfigFileName();

	/**
	 * Get the name of the XML schema that validates to the configuration file
	 * of this product.
	 */
	protected abstract String getConfigSchemaName();

	/**
	 * Flush the instance of the controller. All configuration resources that
	 * were allocated must be released in order to reallocate them without
	 * forcing the JVM to close.
	 */
	protected abstract void flushInstance();

	/**
	 * Returns the name of the product for the License.
	 */
	public abstract String getLicenseProductName();

	/**
	 * Return a human readable string of the name of the product. Used for
	 * display purposes.
	 */
	public abstract String getProductName();

	/**
	 * Returns a URL that represents the manifest for this JAR file.
	 */
	public abstract URL getManifestURL();

	/**
	 * Retrieves the logger.
	 */
	protected abstract Logger getLogger();

}
