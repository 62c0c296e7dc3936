package com.telmerex;

import com.jaldeza.delivery.security.LoggerFactory;
import com.jaldeza.web.licensing.LicenseManager;
import com.jaldeza.web.licensing.events.LicenseEventHandler;
import com.jaldeza.web.licensing.events.LicenseFileEvent;
import com.jaldeza.web.licensing.events.LicenseFileTracker;
import com.jaldeza.web.licensing.events.LicenseTimeEvent;
import com.jaldeza.web.licensing.events.LicenseTimeTracker;
import com.jaldeza.web.licensing.events.LicenseTracker;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Abstract base class for controllers, providing configuration loading and license checking, including tracking of
 * changes to the license file and of the license expiry date.
 */

@Deprecated
public abstract class Controller implements Configurable, LicenseEventHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(Controller.class);

    protected static final String VERSION_RELEASE = "TCD-release-version";
    protected static final String VERSION_RELEASE_BUILD = "TCD-build-version";
    protected static final String CONFIG_GLOBAL = "Global";
    protected static final String CONFIG_PRESENTATIONS = "Presentations";
    protected static final String CONFIG_PUBLICATIONS = "Publications";
    protected static final String CONFIG_LICENSE = "License";

    protected static final String DEFAULT_LOG_FILE = "telmerex.log";
    protected static final String DEFAULT_LICENSE_FILE = "cd_licenses.xml";

    // System property to override the default license lock directory.
    public static final String LICENSELOCK_DIRECTORY = "telmerex.licenselock.dir";

    /**
     * Read once when the class is initialised. Later changes to user.home are not seen.
     */
    public static final String LICENSELOCK_DEFAULTDIRECTORY = System.getProperty("user.home");

    /**
     * License File tracker - checks for a change in the license file
     */
    private LicenseFileTracker licenseFileTracker = null;

    /**
     * Returns the license file tracker
     *
     * @return the license file tracker
     */
    protected LicenseFileTracker getLicenseFileTracker()
    {
        return this.licenseFileTracker;
    }

    /**
     * Sets the license file tracker
     *
     * @param licenseFileTracker the license file tracker
     */
    protected void setLicenseFileTracker(LicenseFileTracker licenseFileTracker)
    {
        this.licenseFileTracker = licenseFileTracker;
    }

    /**
     * The second tracker is for checking the expiration date once a day (if there is an expiration on the license
     * file)
     */
    private LicenseTracker licenseTimeTracker = null;

    /**
     * Returns the license time tracker instance
     *
     * @return the license time tracker
     */
    protected LicenseTracker getLicenseTimeTracker()
    {
        return this.licenseTimeTracker;
    }

    /**
     * Sets the license time tracker instance for this controller
     *
     * @param licenseTimeTracker the license time tracker
     */
    protected void setLicenseTimeTracker(LicenseTracker licenseTimeTracker)
    {
        this.licenseTimeTracker = licenseTimeTracker;
    }

    /**
     * License Manager - loads the license information from the license file.
     */
    private LicenseManager licenseManager = null;

    /**
     * The configuration object - used by all controllers
     */
    private Configuration configuration = null;

    /**
     * Set the configuration object. Intended for use in subclasses that manage the configuration object themselves.
     *
     * @param configuration configuration object for this instance.
     */
    protected void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * The URL of the licence file
     */
    private URL licenseURL;

    /**
     * Should this controller run in limited mode?
     */
    private boolean limited = false;

    /**
     * Construct a controller
     *
     * @throws ConfigurationException If configuration fails
     */
    protected Controller(boolean limited) throws ConfigurationException
    {
        // Must be set before getLicenseManager below, because the LicenseManager is built with
        // this flag.
        this.limited = limited;

        logInfo();
        // Must run before locateAndLoadLicenseFile, which reads the License element from
        // this.configuration. An override of loadConfiguration has to set the field, because its
        // return value is ignored here.
        loadConfiguration();
        locateAndLoadLicenseFile();

        // On-demand get and validate the license manager
        getLicenseManager();

        LOG.info("");
        LOG.info("********************************************************************************");
        // Abstract methods such as getProductName run before the subclass constructor body.
        // Overrides must not depend on subclass instance fields.
        LOG.info("Checking if product " + getProductName() + " is enabled....");

        boolean enabled = isProductEnabled();
        if (enabled)
        {
            LOG.info(getProductName() + " is enabled ");
        }
        else if (limited)
        {
            LOG.info(getProductName() + " is running in limited mode");
        }

        LOG.info("********************************************************************************");
        LOG.info("");

        // Do not start the license trackers when running in limited mode
        // without a valid license.
        if (!limited || enabled)
        {
            // Instantiate and start the license file tracker
            String fileName = URLDecoder.decode(licenseURL.getFile());
            // Decoding turns escapes back into path characters, for example
            // "/opt/cd%20lic/cd_licenses.xml" becomes "/opt/cd lic/cd_licenses.xml". A license
            // found inside an archive maps to no existing file, so no file tracker is created.
            File licenseFile = new File(fileName);
            if (licenseFile.exists())
            {
                // Checks the file every 30000 ms, which is 30 seconds.
                licenseFileTracker = LicenseFileTracker.createInstance(licenseFile, this, 30000);
            }

            // Instantiate and start the license time tracker
            Date expiryDate = licenseManager.getProductExpiryDate(getProductName());

            if (expiryDate != null)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int.
                // Without an expiry date no time tracker exists and getLicenseTimeTracker returns
                // null.
                licenseTimeTracker = LicenseTimeTracker.createInstance(expiryDate, this, 24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Constructor that does not use a limited license
     *
     * @throws ConfigurationException throws a ConfigurationException when some values in the configuration file are
     *                                wrong.
     */
    protected Controller() throws ConfigurationException
    {
        this(false);
    }

    /**
     * @return A LicenseManager instance for this controller. If no LicenseManager is defined a new one will be created.
     * The license manager will be access each time the system will be restarted or the license file has been changed.
     */
    private LicenseManager getLicenseManager()
    {
        // Created lazily from the current licenseURL. updateLicenseFile sets the field to null so
        // that the next call rebuilds the manager from the new file.
        if (licenseManager == null)
        {
            licenseManager = new LicenseManager(licenseURL, limited, getProductName());
        }
        return licenseManager;
    }

    /**
     * Is feature enabled, check if a feature is enabled
     *
     * @param featureName    Name of feature
     * @return boolean          is feature set to enabled?
     */
    public boolean isFeatureEnabled(String featureName)
    {
        // Expects the manager created in the constructor; isProductEnabled has the same
        // precondition.
        return licenseManager.isEnabled(getProductName(), featureName, limited);
    }

    /**
     * Is product enabled, check if the product is enabled.
     * If product license is not valid returns false.
     *
     * @return boolean is product set to enabled?
     */
    public boolean isProductEnabled()
    {
        return licenseManager.isEnabled(getProductName(), limited);
    }

    /**
     * Callback method to update license time information
     *
     * @param licenseTimeEvent What happened
     */
    public void updateLicenseTime(LicenseTimeEvent licenseTimeEvent)
    {
        if (licenseTimeEvent.isLicenseExpired())
        {
            // An expired license is final. The controller is flushed and then deregistered, and if
            // it was the last listener the tracker thread is stopped.
            flushInstance();

            licenseTimeTracker.removeListener(this);
        }
        else
        {
            // create some info for administrators on when the license runs out
            LOG.info(licenseTimeEvent.getLicenseExpireString());
        }
    }

    /**
     * Callback method to update license file information
     *
     * @param licenseFileEvent What happened
     */
    public void updateLicenseFile(LicenseFileEvent licenseFileEvent)
    {
        // Location of the license file has changed, need to adapt to a changed license file
        // - reload file, and create a new license manager object that uses an updated license
        if (licenseFileEvent.isChanged() || licenseFileEvent.isCreated())
        {
            File licenseFile = licenseFileEvent.getNewLicenseFile();
            // Replaces the startup URL, so every later rebuild of the manager uses this file.
            // getURL yields null for a null file.
            licenseURL = getURL(licenseFile);

            LOG.info("Reloading licensemanager for file " + licenseURL);

            // Discard the old license manager object
            licenseManager = null;

            // Instantiate a new one (don't care about return value)
            getLicenseManager();
            // Called only for its effect on the freshly built manager; the result is not used.
            isProductEnabled();
        }
        // License file has been removed - flush the controller
        else if (licenseFileEvent.isRemoved())
        {
            LOG.error("License file has been removed! Flushing Controller...");
            flushInstance();
            // Same ordering as for expiry: flush first, then deregister, which stops the tracker
            // if no listeners remain.
            licenseFileTracker.removeListener(this);
        }
    }

    /**
     * Get a file URL from a license file reference
     *
     * @param licenseFile the license file
     * @return a URL locating the license file.
     */
    private static URL getURL(File licenseFile)
    {
        // Returns null both for a null file and when conversion fails, so callers cannot tell the
        // two cases apart.
        URL result;
        if (licenseFile != null)
        {
            try
            {
                result = licenseFile.toURL();
            }
            catch (MalformedURLException e)
            {
                // this should never happen
                LOG.error("Could not set location of license file as URL: " + licenseFile.getAbsolutePath(), e);
                result = null;
            }
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Get the global configuration object. When the configuration cannot be read or has no global section, a
     * placeholder configuration named "ConfigurationUnavailable" is returned.
     *
     * @return Configuration object
     */
    public Configuration getGlobalConfiguration()
    {
        try
        {
            // Catch the case of the configuration having previously failed to be
            // loaded.
            if (configuration == null)
            {
                // Retries a load that failed earlier. A new failure is logged below and the
                // placeholder is returned.
                configuration = loadConfiguration();
            }

            // return global if existing
            List<Configuration> children = configuration.getChildren();
            for (Configuration child : children)
            {
                if (child.getName().equals(CONFIG_GLOBAL))
                {
                    return child;
                }
            }
        }
        catch (ConfigurationException e)
        {
            LOG.error(e.getMessage(), e);
        }

        // A new placeholder is built on every call, so nothing set on it is kept.
        return new Configuration("ConfigurationUnavailable");
    }

    /**
     * Return the configuration. This is a cached reference to the loaded configuration file, loaded on first use if
     * not yet present.
     *
     * @return the current configuration object
     */
    public Configuration getConfiguration()
    {
        if (configuration == null)
        {
            try
            {
                // On failure the field stays null and null is returned; the next call tries the
                // load again.
                configuration = loadConfiguration();
            }
            catch (ConfigurationException e)
            {
                LOG.error("Could not return the configuration from this Controller object", e);
            }
        }

        return configuration;
    }

    /**
     * Return the configuration
     *
     * @param id the client Id for which I require the configuration information.
     * @return the current configuration object
     */
    public abstract Configuration getConfiguration(int id);

    /**
     * Get the name of the configuration file.
     *
     * @return the name of the configuration file.
     */
    protected abstract String getConfigFileName();

    /**
     * Get the name of the configuration schema
     *
     * @return the name of the configuration schema
     */
    protected abstract String getConfigSchemaName();

    /**
     * @return The URL of the manifest file. This will be used for the version information.
     */
    public abstract URL getManifestURL();

    /**
     * @return Getting the name of the license product
     */
    public abstract String getProductName();


    /**
     * Discards the current instance of the controller. Each Controller class provides its own implementation.
     */
    protected abstract void flushInstance();

    /**
     * Write log information to the log file
     */
    protected void logInfo()
    {
        LOG.info("********************************************************************************");
        LOG.info("");
        LOG.info(getVersion());
        LOG.info("");
        LOG.info("********************************************************************************");
        LOG.info("");
        LOG.info("System properties:");

        // write the server properties
        Properties props = System.getProperties();
        Enumeration enumerator = props.keys();
        while (enumerator.hasMoreElements())
        {
            String propKey = (String) enumerator.nextElement();
            LOG.info("{} = {}", propKey, props.getProperty(propKey));
        }
        LOG.info("");

        URL configurationFile = getConfigurationFile();
        if (null != configurationFile)
        {
            LOG.info("Using configuration file: {}", configurationFile);
        }
    }

    /**
     * If the License.location property value is set, the method will set the new license url to this value. Otherwise,
     * it will set the license url with the default location cd_licenses.xml.
     * <p>
     * Check if the license file is in the class path, if not get it from the system path. If not found in the system
     * path as well, the URL is derived from the file name.
     */
    private void locateAndLoadLicenseFile()
    {
        // Lookup order is the controller's class loader, then the system class loader, then a file
        // path. A relative path resolves against the working directory.
        String licenseFileName = DEFAULT_LICENSE_FILE;

        try
        {
            Configuration licenseConfig = this.configuration.getChild(CONFIG_LICENSE);
            if ((licenseConfig != null) && licenseConfig.hasAttribute("Location"))
            {
                licenseFileName = licenseConfig.getAttribute("Location");
            }
        }
        catch (ConfigurationException e)
        {
            // A failure reading the License element falls back to the default name rather than
            // aborting construction.
            licenseFileName = DEFAULT_LICENSE_FILE;
        }

        // Try the class loader
        licenseURL = this.getClass().getClassLoader().getResource(licenseFileName);
        // Try the system classloader if it's not defined by the current one
        if (licenseURL == null)
        {
            licenseURL = ClassLoader.getSystemResource(licenseFileName);
        }

        // if both possibilities failed - derive a url from the file name - this is just an approach to "a url" - it does
        // not have to exist at this time, because in any case - we shall throw an exception
        if (licenseURL == null)
        {
            File licenseFile = new File(licenseFileName);
            if (!licenseFile.exists())
            {
                LOG.warn("Attempt to use license file " + licenseFileName + " failed, file does not exist. A "
                        + "LicenseException will be thrown.");
            }

            // A URL is produced even when the file does not exist, so the LicenseManager built
            // from it can report the missing license.
            licenseURL = getURL(licenseFile);
        }
    }

    /**
     * Get the version string of the controller.
     * <p>
     * The version string consists of the product name followed by the release and build version, which are
     * retrieved from the manifest file.
     *
     * @return String the version string of the controller
     */
    public String getVersion()
    {
        StringBuilder version = new StringBuilder(getProductName());
        Properties manifest;
        URL manifestURL = getManifestURL();

        if (manifestURL == null)
        {
            LOG.error("Could not read version information from null manifest");
        }
        else
        {
            try
            {
                manifest = new Properties();
                try (InputStream manifestStream = manifestURL.openStream())
                {
                    manifest.load(manifestStream);
                }
                String versionString = (String) manifest.get(VERSION_RELEASE);
                String buildVersion = (String) manifest.get(VERSION_RELEASE_BUILD);

                if (versionString != null)
                {
                    // A missing build version is appended as "null", for example product "X" with
                    // release "R" gives "X R (null)". Without a release version only the product
                    // name is returned.
                    version.append(" ").append(versionString).append(" (").append(buildVersion).append(")");
                }
            }
            catch (IOException e)
            {
                LOG.error("Could not read version information from manifest " + manifestURL);
            }
        }

        return version.toString();
    }

    /**
     * Get the URL for the configuration file that should be used. The configuration file should be in the classpath.
     *
     * @return the URL of the configuration object
     */
    public URL getConfigurationFile()
    {
        // getClass() is the runtime subclass, so the file is looked up through the subclass's
        // class loader.
        return this.getClass().getClassLoader().getResource(getConfigFileName());
    }

    /**
     * Load the configuration and return it. Default implementation - this method can be overridden in subclasses.
     *
     * @return the configuration of the Controller
     * @throws ConfigurationException when a ConfigurationException occurs
     */
    protected Configuration loadConfiguration() throws ConfigurationException
    {
        XMLConfigurationReader cr = new XMLConfigurationReader();
        // Sets the field as well as returning it. The constructor and locateAndLoadLicenseFile
        // rely on the field, not on the return value.
        configuration = cr.readConfiguration(getConfigFileName(), getConfigSchemaName());
        return configuration;
    }
}
