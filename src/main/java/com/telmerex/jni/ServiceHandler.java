package com.telmerex.jni;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts one service class and routes reflective calls to the class loader of a CD instance.
 * Instances come from cd_instances_conf.xml, one ServiceClassLoader per distinct configuration
 * location. Any null or unknown instance identifier falls back to the default loader.
 */
public class ServiceHandler {
    
    private static final Logger LOG = LoggerFactory.getLogger(ServiceHandler.class);

    private static ServiceHandler instance = null;
    
    public static final String CONFIG_FILE_NAME      = "cd_instances_conf.xml";
    public static final String CONFIG_SCHEMA_NAME    = "schemas/cd_instances_conf.xsd";
    private static final String CONFIG_INSTANCES                = "Instances";
    private static final String CONFIG_INSTANCE                 = "Instance";
    private static final String CONFIG_INSTANCE_IDENTIFIER      = "InstanceIdentifier";
    private static final String CONFIG_INSTANCE_CONFIG_LOCATION = "ConfigurationLocation";
    private static final String CONFIG_INSTANCE_CONFIG_DEFAULT  = "Default";
    
    private static final String TRANSPORT_SERVICE_NAME          = "com.telmerex.transport.TransportService";
    
    private static final String CACHE_CHANNEL_SERVICE_NAME      = "com.telmerex.cache.CacheChannelService";
    
    private static final String INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX = "-instanceIdentifier=";
    
    private String serviceClassName = null;

    // Map with instances, the key is the unique instance identifier, the value the class loader
    // used for that instance.
    private Map<String, ServiceClassLoader> configurations = null;
    
    // Map with reflection caches, the key is the class loader for which the reflection cache is.
    // The value is the reflection cache used to look up constructors and methods by signature.
    private Map<ClassLoader, ServiceReflectionCache> reflectionCaches = null;
    
    /**
     * Never null once the constructor has finished. It holds either the configured default or this
     * class's own loader.
     */
    private ClassLoader defaultConfigurationClassLoader = null;
    private String defaultConfigurationName = null;
    
    /**
     * Keys are fully qualified interface names, values the names of the classes constructed for
     * them.
     */
    private Map<String, String> interfaceToClassMapping = null;

    /**
     * Common static entry point,
     * Takes one parameter, for indicating what class should be started,
     * the other parameters are given to the newly loaded main method (if any)
     * 
     * @param args args[0]    logical name of the java server that would be started
     * 			   args[1...n] optional additional arguments
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public static synchronized void main(String[] args) {
    	// args[0] names the service class and the rest go to its main. Example: {"com.x.Svc",
    	// "-a"} gives serviceClassName "com.x.Svc" and args {"-a"}.
    	String serviceClassName = null;
    	// The first argument is the name of the class that
    	// was supposed to be started by us
    	if (args != null && args.length > 0) {
    		// Retrieve the service name
    		serviceClassName = args[0];
    		// Copy the arguments, except the service name
    		String[] oldArgs = args;
    		args = new String[args.length - 1];
    		System.arraycopy(oldArgs, 1, args, 0, args.length);
    	}
    	
    	try {
    	    // On a ConfigurationException, instance keeps its previous value, so on first use
    	    // getInstance keeps throwing.
    	    instance = new ServiceHandler(serviceClassName, args);
    	} catch (ConfigurationException e) {
    		LOG.error("Could not get ServiceHandler instance", e);
    	}
    }
    
    public static ServiceHandler getInstance() {
    	if (instance == null) {
    		throw new RuntimeException("ServiceHandler not initialized yet, call 'main' first");
    	} else {
    	    return instance;
    	}
    }
    
    /**
     * Retrieves the instance identifier of an object
     * @param object The object whose class loader is inspected, may be null
     * @return the configuration name of its service class loader, or null
     */
    public static String getInstanceIdentifier(Object object) {
        String result = null;
        if (object != null) {
            // Only classes defined by a ServiceClassLoader carry a configuration name. Objects
            // from any other loader, including the fallback default, give null.
            ClassLoader targetClassLoader = object.getClass().getClassLoader();
            if(targetClassLoader instanceof ServiceClassLoader) {
                result = ((ServiceClassLoader)targetClassLoader).getConfigurationName();
            }
        }
        return result;
    }
    
    /**
     * Returns the live map, not a copy, so changes affect later newObject lookups.
     */
    public Map getInterfaceToClassMapping() {
    	return interfaceToClassMapping;
    }

    /**
     * Retrieves the controller class instance
     * Must not be called on cache channel controllers!
     * @param instanceIdentifier In:  Unique identifier of the CD instance, may be null or unknown
     * @return instance instance of the controller class, may be null
     */
    public Object getControllerInstance(String instanceIdentifier) {
        // The cache channel service has no getInstance controller, so null is returned instead of
        // calling it.
        if(CACHE_CHANNEL_SERVICE_NAME.equals(serviceClassName)) {
            LOG.error("Internal error, the cache channel service is not a controller");
            return null;
        } else {
            ClassLoader classLoader = getClassLoader(instanceIdentifier);
            // Signatures use "Class::method(types)", resolved through the reflection cache of the
            // chosen loader.
            String signature = serviceClassName + "::getInstance()";
            Object[] arguments = new Object[] {};
            return runStaticMethod(classLoader, signature, arguments);
        }
    }

    /**
     * Instantiates a new object from the interface specified
     * @param instanceIdentifier In : The instance identifier where the instance must be loaded
     * @param interfaceToInstantiate Does not change : The interface that should be created, not null
     * @return Object result The instance
     */
    public Object newObject(String instanceIdentifier, Class interfaceToInstantiate) {
    	Object[] arguments = new Object[] {};
    	// Empty parameter types select the no-argument constructor, giving a signature such as
    	// "com.telmerex.web.Content()".
    	return newObject(instanceIdentifier, interfaceToInstantiate, "", arguments);
    }
    /**
     * Instantiates a new object from the interface specified
     * @param instanceIdentifier In : The instance identifier where the instance must be loaded
     * @param interfaceToInstantiate Does not change : The interface that should be created, not null
     * @param parameter1 In : First parameter to be used for instantiation
     * @return Object result The instance
     */
    public Object newObject(String instanceIdentifier, Class interfaceToInstantiate, int parameter1) {
        Object[] arguments = new Object[] {parameter1};
        // The parameter parameter1 is boxed to Integer. The "int" in the signature selects a
        // constructor taking a primitive int, and invoke unboxes the value.
        return newObject(instanceIdentifier, interfaceToInstantiate, "int", arguments);
    }
    /**
     * Instantiates a new object from the interface specified
     * @param instanceIdentifier In : The instance identifier where the instance must be loaded
     * @param interfaceToInstantiate Does not change : The interface that should be created, not null
     * @param parameter1 First parameter to be used for instantiation
     * @return Object result The instance
     */
    public Object newObject(String instanceIdentifier, Class interfaceToInstantiate, String parameter1) {
    	Object[] arguments = new Object[] {parameter1};
    	return newObject(instanceIdentifier, interfaceToInstantiate, "String", arguments);
    }
    /**
     * Instantiates a new object from the interface specified
     * @param instanceIdentifier In : The instance identifier where the instance must be loaded
     * @param interfaceToInstantiate Does not change : The interface that should be created, not null
     * @param user In : The user to be used for instantiation
     * @return Object result The instance
     */
    public Object newObjectUser(String instanceIdentifier, Class interfaceToInstantiate, Object user) {
        Object[] arguments = new Object[1];
        arguments[0] = user;
        String parameterTypes = "com.telmerex.user.User";
        return newObject(instanceIdentifier, interfaceToInstantiate, parameterTypes, arguments);
    }
    
/**
 * Instantiates a new object from the interface specified
 * @param instanceIdentifier In : The instance identifier where the instance must be loaded
 * @param interfaceToInstantiate Does not change : The interface that should be created, not null
 * @param parameterTypes Does not change : A comma separated list of the parameters, can be null
 * @param constructorArguments
 * 			In : An object array, may be null
 * @return instance The instance object
 */
    public Object newObject(String instanceIdentifier, Class interfaceToInstantiate, String parameterTypes, Object[] constructorArguments) {
        String className = getClassNameFromInterface(interfaceToInstantiate);
        // Example: IQuery with "String" gives "com.telmerex.dcp.filters.query.Query(String)".
        String signature = className + "(" + parameterTypes + ")";
        return newObject(instanceIdentifier, signature, constructorArguments);    	
    }

    /**
     * Instantiates a new object from the constructor specified
     * @param instanceIdentifier In : The instance identifier where the instance must be loaded
     * @param signature In : The method signature
     * @param arguments In : An object array, may be null
     * @return instance The instance object
     */
public Object newObject(String instanceIdentifier, String signature, Object[] arguments) {
        // A null or unknown identifier uses the default loader.
        ClassLoader classLoader = getClassLoader(instanceIdentifier);
        return constructObject(classLoader, signature, arguments);
    }
    
/**
 * Instantiates a new object from the interface specified
 * @param instanceIdentifier In : The instance identifier where the instance must be loaded
 * @param dummy Does not change : The interface that should be created, not null
 * @param publicationId In : As for this constructor
 * @param pageId In : As for this constructor
 * @param siteIdentifier In : As for this constructor, may be null
 * @return Object result The instance
 */
public Object newObjectContextInt(String instanceIdentifier, Class dummy, int publicationId, int pageId, Object siteIdentifier) {
    // The parameter dummy is not used here. The fixed signature alone decides which class is
    // built.
    Object[] arguments = new Object[3];
    arguments[0] = publicationId;
    arguments[1] = pageId;
    arguments[2] = siteIdentifier;
    String signature = "com.telmerex.web.context.Context(int,int,com.telmerex.web.context.SiteIdentifier)";
    return newObject(instanceIdentifier, signature, arguments);
}

/**
 * Instantiates a new object from the interface specified
 * @param instanceIdentifier In : The instance identifier where the instance must be loaded
 * @param dummy Does not change : The interface that should be created, not null
 * @param pageURIString In : As for this constructor
 * @param siteIdentifier In : As for this constructor, may be null
 * @return Object result The instance
 */
public Object newObjectContextString(String instanceIdentifier, Class dummy, String pageURIString, Object siteIdentifier) {
    Object[] arguments = new Object[2];
    arguments[0] = pageURIString;
    arguments[1] = siteIdentifier;
    String signature = "com.telmerex.web.context.Context(String,com.telmerex.web.context.SiteIdentifier)";
    return newObject(instanceIdentifier, signature, arguments);
}

/**
 * Instantiates a new object from the interface specified
 * @param instanceIdentifier In : The instance identifier where the instance must be loaded
 * @param dummy Does not change : The interface that should be created, not null
 * @param siteIdentifier In : As ASPPage constructor, may be null
 * @return Object result The instance
 */
public Object newObjectASPPage(String instanceIdentifier, Class dummy, Object siteIdentifier) {
    Object[] arguments = new Object[1];
    arguments[0] = siteIdentifier;
    String signature = "com.telmerex.web.asp.ASPPage(com.telmerex.web.context.SiteIdentifier)";
    return newObject(instanceIdentifier, signature, arguments);
}


    /**
     * Runs UserManager.checkUser, returns its result, or null in case of errors
     * @param instanceIdentifier In : The instance identifier where the instance must be loaded
     * @param pubId  The publication where the credentials must be checked
     * @param cmsUserId The CMS id of the user
     * @param authenticatedUser The authenticated user name, null is passed on as an empty string
     * @return Object
     * @see #runStaticMethod(ClassLoader, String, Object[])
     */
    public Object UserManager_checkUser(String instanceIdentifier, int pubId, int cmsUserId, String authenticatedUser) {
		String signature = "com.telmerex.user.UserManager::checkUser(int,int,String)";
		Object[] arguments = new Object[3];
		arguments[0] = pubId;
		arguments[1] = cmsUserId;
		// A null user name is passed on as an empty string.
		if(authenticatedUser == null) {
		    authenticatedUser = "";
		}
		arguments[2] = authenticatedUser;
		ClassLoader classLoader = getClassLoader(instanceIdentifier);
		return runStaticMethod(classLoader, signature, arguments);
    }
    
    /**
     * Tracks the context, user and tracking keys with the TrackDispatcher of the given id
     * @param instanceIdentifier In : The instance identifier where the instance must be loaded
     * @param cid The id passed to TrackDispatcher.getInstance
     * @param context The context to track
     * @param user The user to track
     * @param trackingKeys The tracking keys to track
     */
    public void TrackDispatcher_track(String instanceIdentifier, int cid, Object context, Object user, Object trackingKeys) {
        ClassLoader classLoader = getClassLoader(instanceIdentifier);
        Object trackDispatcherObject = getTrackDispatcherInstance(classLoader, cid);
        // If TrackDispatcher.getInstance failed or returned null, the call is only logged and
        // nothing is tracked.
        if(trackDispatcherObject != null) {
            String signature = "com.telmerex.tracking.dispatcher.TrackDispatcher::track(com.telmerex.web.context.Context,com.telmerex.user.User,com.telmerex.personalization.TrackingKeys)";
            Object[] arguments = new Object[3];
            arguments[0] = context;
            arguments[1] = user;
            arguments[2] = trackingKeys;
            runMethod(classLoader, trackDispatcherObject, signature, arguments);
        } else {
            LOG.error("TrackDispatcher_track could not track results");
        }
    }
    
    private Object getTrackDispatcherInstance(ClassLoader classLoader, int cid) {
        String signature = "com.telmerex.tracking.dispatcher.TrackDispatcher::getInstance(int)";
        Object[] arguments = new Object[1];
        arguments[0] = cid;
		return runStaticMethod(classLoader, signature, arguments);
    }
    
    /**
     * Run the search filter when filterObject, query, sorting and class are not null
     * @param filterObject The filter object that should me matched
     * @param query The query that should be used for matching
     * @param sorting The sorting to define the return order
     * @param maxResults The maximum number of items the filter should match
     * @return the result collection of the query matching as a String array
     */
    public String[] SearchFilter_match(String instanceIdentifier, Object filterObject, Object query, Object sorting, int maxResults) {
        String signature = "com.telmerex.dcp.filters.SearchFilter::match(com.telmerex.dcp.filters.query.Query,com.telmerex.dcp.filters.sorting.Sorting,int)";
        Object[] arguments = new Object[3];
        arguments[0] = query;
        arguments[1] = sorting;
        arguments[2] = maxResults;
        ClassLoader classLoader = getClassLoader(instanceIdentifier);
        Object result = runMethod(classLoader, filterObject, signature, arguments);
		// Any non-String[] result is logged and turned into null, so the cast below cannot throw.
		if(result != null && !(result instanceof String[])) {
			LOG.error("ServiceHandler::SearchFilter_match internal error " + result.getClass().getName());
			result = null;
		}
		return (String[])result;
    }
    
    private ServiceHandler(String serviceClassName, String[] args) throws ConfigurationException {
        this(serviceClassName, args, null);
    }
    
    /**
     * A supplied configuration skips reading the file, though the transport service still discards
     * it.
     */
    protected ServiceHandler(String serviceClassName, String[] args, Configuration configuration) 
        throws ConfigurationException {
		// Must exist before configureServices, which registers a cache per loader in it.
		reflectionCaches = new HashMap<ClassLoader, ServiceReflectionCache>();
		initializeInterfaceToClassMapping();
		this.serviceClassName = serviceClassName;
        if(configuration == null) {
    		configuration = loadConfiguration();
        }
        // The transport service ignores instance configuration, so it ends up with no instances
        // and runs on this class's own loader.
        if(TRANSPORT_SERVICE_NAME.equals(serviceClassName)) {
            // no instance identifies for the TM
            configuration = null;
        }
        
        // configuration can be null
        if(configuration != null) {
        	configureServices(configuration);
        } else {
        	configurations = new HashMap<String, ServiceClassLoader>();
        }
        
        // Update JVM settings
        // Set the location of the JavaVM licencelock
        checkLicenseLockDirectory(".");
        
        // Reached when there is no config file, the transport service is starting, or no instance
        // entry was valid. defaultConfigurationName stays null, so the cache channel gets no
        // -instanceIdentifier argument.
        if(defaultConfigurationClassLoader == null) {
        	// No configured default found
            // Let use thus this class loader
            defaultConfigurationClassLoader = getClass().getClassLoader();
            reflectionCaches.put(defaultConfigurationClassLoader, new ServiceReflectionCache(defaultConfigurationClassLoader));
            defaultConfigurationName = null;
        }

        //Need to clean up the servicename, just in case
        String escapedServiceClassName=serviceClassName.replace('/','.');
        //Separate cache channel Service Startup if needed
        if(!escapedServiceClassName.equals(CACHE_CHANNEL_SERVICE_NAME)) {
            startServices(serviceClassName, args);
        } else {
            startCacheChannelServices(serviceClassName, args);
        }

		LOG.info("Initialized ServiceHandler for class " + this.serviceClassName);
    }

    /**
     * A telmerex.licenselock.dir property that names an existing directory is kept. Otherwise it is
     * set to the absolute path of defaultDirectory if that is a directory, or cleared.
     */
    public static void checkLicenseLockDirectory(String defaultDirectory) {
    	boolean directoryExists = false;
    	
        // Check if there is an existing lock directory
        String propValue = System.getProperty("telmerex.licenselock.dir");
        if(propValue != null) {
        	// There's a directory configured
        	File propDir = new File(propValue);
        	// Overwrite if not a directory
        	directoryExists = propDir.isDirectory();
        }
        if(!directoryExists) {
        	// Location is not set or not a directory, get the default location
        	File propDir = new File(defaultDirectory);
        	if(propDir.isDirectory()) {
        		propValue = propDir.getAbsolutePath();
        	} else {
        		propValue = null;
        	}
        	// Set or reset the license lock System property
        	if(propValue != null) {
                System.setProperty("telmerex.licenselock.dir", propValue);
        	} else {
        	    System.clearProperty("telmerex.licenselock.dir");
        	}
        }    	
    }

    /**
     * Builds the mapping between interface and class that can be instantiated for a specific interface,
     * This lookup is done using a hard coded map
     */
    private synchronized void initializeInterfaceToClassMapping() {
        // Linking
    	interfaceToClassMapping = new HashMap<String, String>();
    	Map<String, String> mapping = interfaceToClassMapping;
        mapping.put("com.telmerex.jni.linking.IComponentLink", "com.telmerex.linking.ComponentLink");
        mapping.put("com.telmerex.jni.linking.IBinaryLink", "com.telmerex.linking.BinaryLink");
        mapping.put("com.telmerex.jni.linking.IPageLink", "com.telmerex.linking.PageLink");
        mapping.put("com.telmerex.jni.linking.IDynamicComponentLink", "com.telmerex.linking.DynamicComponentLink");
        // Receiver
        mapping.put("com.telmerex.jni.transport.IHTTPSReceiver", "com.telmerex.transport.HTTPSReceiver");
        // Filters
        mapping.put("com.telmerex.jni.dcp.filters.ISearchFilter", "com.telmerex.dcp.filters.SearchFilter");
        mapping.put("com.telmerex.jni.dcp.filters.query.IQuery", "com.telmerex.dcp.filters.query.Query");
        mapping.put("com.telmerex.jni.dcp.filters.sorting.ISorting", "com.telmerex.dcp.filters.sorting.Sorting");
        // Factories
    	mapping.put("com.telmerex.jni.dcp.IComponentPresentationFactory", "com.telmerex.dcp.ComponentPresentationFactory");
    	mapping.put("com.telmerex.jni.meta.IBinaryMetaFactory", "com.telmerex.meta.BinaryMetaFactory");
    	mapping.put("com.telmerex.jni.meta.IComponentMetaFactory", "com.telmerex.meta.ComponentMetaFactory");
    	mapping.put("com.telmerex.jni.meta.IComponentPresentationMetaFactory", "com.telmerex.meta.ComponentPresentationMetaFactory");
    	mapping.put("com.telmerex.jni.meta.IPageMetaFactory", "com.telmerex.meta.PageMetaFactory");
        // Personalization
        mapping.put("com.telmerex.jni.personalization.ICustomerCharacteristics", "com.telmerex.personalization.CustomerCharacteristics");
        mapping.put("com.telmerex.jni.personalization.ITrackingKeys", "com.telmerex.personalization.TrackingKeys");
    	// ASP Page
    	mapping.put("com.telmerex.jni.web.asp.IASPPage", "com.telmerex.web.asp.ASPPage");
    	// Context
    	mapping.put("com.telmerex.jni.web.context.IContext", "com.telmerex.web.context.Context");
    	// Content
    	mapping.put("com.telmerex.jni.web.IContent", "com.telmerex.web.Content");
    	mapping.put("com.telmerex.jni.web.IXSLTProcessor", "com.telmerex.web.XSLTProcessor");
    }

    private Configuration loadConfiguration() throws ConfigurationException {
        ClassLoader classLoader = getClass().getClassLoader();
    	// The file is looked up on this class's loader. A missing file is not an error and means
    	// no instances are configured.
    	URL xmlFileResource = classLoader.getResource(CONFIG_FILE_NAME);
    	if(xmlFileResource == null) {
    		// Config file not found, don't try to read it
    		return null;
    	}
    	
    	XMLConfigurationReader reader = new XMLConfigurationReader();
    	return reader.readConfiguration(CONFIG_FILE_NAME, CONFIG_SCHEMA_NAME);
    }
    
    private void configureServices(Configuration configuration) throws ConfigurationException {
        configurations = new HashMap<String, ServiceClassLoader>();
        defaultConfigurationClassLoader = null;
    	defaultConfigurationName = null;

        // Class loaders already created, keyed by canonical configuration location, so they can be reused
        HashMap<String, ServiceClassLoader> createdClassLoaders = new HashMap<String, ServiceClassLoader>();

        Configuration instancesConfig = configuration.getChild(CONFIG_INSTANCES);
        List<Configuration> instancesConfigurations = instancesConfig.getChildrenByName(CONFIG_INSTANCE);
        
        for (Configuration instanceConfiguration : instancesConfigurations) {
            String instanceIdentifier = instanceConfiguration.getAttribute(ServiceHandler.CONFIG_INSTANCE_IDENTIFIER, null);
            
            String configurationLocation = instanceConfiguration.getAttribute(ServiceHandler.CONFIG_INSTANCE_CONFIG_LOCATION, null);
            boolean isDefault = instanceConfiguration.getBooleanValue(ServiceHandler.CONFIG_INSTANCE_CONFIG_DEFAULT, false);
            boolean valuesCorrect = true;
            if(instanceIdentifier == null) {
                LOG.error("Instance identifier not set in configuration: " + instanceConfiguration);
                valuesCorrect = false;
            }
            if(configurationLocation == null) {
                LOG.error("Configuration location not set in configuration: " + instanceConfiguration);
                valuesCorrect = false;
            }
            // The first entry with an identifier wins and later duplicates are skipped. A null
            // identifier is already rejected above.
            if(configurations.containsKey(instanceIdentifier)) {
                LOG.error("Configuration instance identifier not unique, duplicate entry ignored: " + instanceIdentifier);
                valuesCorrect = false;
            }
            if(valuesCorrect) {
                // If we have a relative path, create a canonical path, ensuring that we get same class loaders
                // if the path to the config is entered in a different way
                String canonicalConfigurationLocation = null;
                try {
                    // A canonical path makes "conf" and "./conf" map to the same loader. If the
                    // path cannot be resolved, the absolute path is used instead, which may not
                    // merge such spellings.
                    canonicalConfigurationLocation = new File(configurationLocation).getCanonicalPath();
                } catch (IOException e) {
                    canonicalConfigurationLocation = new File(configurationLocation).getAbsolutePath();
                }
                // Re-use existing class loader or create as necessary
                ServiceClassLoader serviceClassLoader;
                if(!createdClassLoaders.containsKey(canonicalConfigurationLocation)) {
                    // The loader is named after the first identifier that uses this location.
                    // Later identifiers that share it still report that first name through
                    // getInstanceIdentifier.
                    serviceClassLoader = new ServiceClassLoader(getClass().getClassLoader(), instanceIdentifier, configurationLocation);
                    createdClassLoaders.put(canonicalConfigurationLocation, serviceClassLoader);
                } else {
                   serviceClassLoader = createdClassLoaders.get(canonicalConfigurationLocation);
                }
                // Put the class loader mapped to the instanceIdentifier
                // Multiple instanceIdentifiers may share one class loader
                configurations.put(instanceIdentifier, serviceClassLoader);
                // We have a class loader, initialize the reflection cache
                reflectionCaches.put(serviceClassLoader, new ServiceReflectionCache(serviceClassLoader));
                // Determine if we have a new default
                if(isDefault || defaultConfigurationClassLoader == null) {
                    defaultConfigurationClassLoader = serviceClassLoader;
                    defaultConfigurationName = instanceIdentifier;
                }
            }
      }
    }

    private void startServices(String serviceClassName, String[] args) {
        // Start the default first, then every other distinct class loader once
        runMain(defaultConfigurationClassLoader, serviceClassName, args);
		HashSet<ClassLoader> hashSet = new HashSet<ClassLoader>(configurations.values());
		for(ClassLoader classLoader : hashSet) { 
            if(classLoader != defaultConfigurationClassLoader) {
                runMain(classLoader, serviceClassName, args);
            }
         }
    }
    
    private void startCacheChannelServices(String serviceClassName, String[] args) {
        // Use the current class loader
        ClassLoader classLoader = getClass().getClassLoader();    
        reflectionCaches.put(classLoader, new ServiceReflectionCache(classLoader));

        // With no configured instances, defaultConfigurationName is always null here, so args pass
        // through unchanged.
        if(configurations.size() == 0) {
            runMain(classLoader, serviceClassName, prepareCacheChannelArguments(args, defaultConfigurationName));
        } else {
    	    // Create for each instance a new instance of the cache channel
    	    // They will execute in the same class loader however (which all share
    	    // the static context)
    	    for(String instanceIdentifier : configurations.keySet()) {
                runMain(classLoader, serviceClassName, prepareCacheChannelArguments(args, instanceIdentifier));
    	    }
        }
    }
    
    /**
     * Appends "-instanceIdentifier=<id>" as the last argument. Example: {"-x"} with id "live"
     * gives {"-x", "-instanceIdentifier=live"}. args must be non-null when id is non-null, and a
     * null id returns args as given.
     */
    String[] prepareCacheChannelArguments(String[] args, String instanceIdentifier) {
    	if(instanceIdentifier != null) {
    		String[] oldArgs = args;
    		args = new String[args.length + 1];
    		System.arraycopy(oldArgs, 0, args, 0, oldArgs.length);
    		args[args.length - 1] = INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX + instanceIdentifier;
    	}
    	return args;
    }
    
    private ClassLoader getClassLoader(String instanceIdentifier) {
        if(instanceIdentifier != null) {
            ClassLoader classLoader = configurations.get(instanceIdentifier);
            if(classLoader != null) {
                return classLoader;
            } else {
                LOG.debug("Did not find a configuration for InstanceIdentifier '" + instanceIdentifier + "'");
            }
        }
        return defaultConfigurationClassLoader;
    }
    
	/**
	 * Retrieves the class name for the interface specified
	 * @param interfaceToInstantiate The interface identifying the class to be instantiated
	 * @return className The name of the class
	 */
    private String getClassNameFromInterface(Class interfaceToInstantiate) {
        // Figure out what class we need to instantiate
		if(interfaceToInstantiate != null) {
			// We have the interface to instantiate,
			// determine the class
			String interfaceName = interfaceToInstantiate.getName();
			// An unmapped or null interface throws a RuntimeException instead of returning null.
			String className = interfaceToClassMapping.get(interfaceName);
			if(className != null) {
				// We have a className, use that to instantiate
				return className;
			}
		}
		
		// We were not able to find out the class that we should instantiate
		String message;
		if (interfaceToInstantiate != null) {
			message = "Could not find a class to instantiate for interface '" + interfaceToInstantiate.getName() + "'";
		} else {
			message = "Interface to instantiate could not be found";
		}
		LOG.error(message);
		throw new RuntimeException(message);
	}

    private void runMain(ClassLoader classLoader, String className, String[] arguments) {
        String signature = className + "::main(String[])";
        // The String[] is wrapped in an Object[] so invoke passes it as the single main argument
        // instead of spreading its elements as separate arguments.
        runStaticMethod(classLoader, signature, new Object[] {arguments});
    }
    
    /**
     * Returns the result of the static method specified,
     * @param classLoader 	In:  Not null, the classloader that should be seen as definer, and loader of the class
     * @param signature		In:	 Not null, the signature of the method
     * @param arguments		In:
     * @return Object		The returned object, null if there was an exception or if the method was of type void
     */
    Object runStaticMethod(ClassLoader classLoader, String signature, Object[] arguments) {
        return runMethod(classLoader, null, signature, arguments);
    }
    
    /**
     * Retrieves the result of the method specified (can be static)
     * @param classLoader	In : Not null, the class loader that should be see as definer, and loader of the class
     * @param object 		In : The object the method is run on, null when signature corresponds to a static method
     * @param signature 	In : Not null, the signature of the method
     * @param arguments		In : An object array of arguments, may be null
     * @return object 		Out: The returned object, null if there was an exception or if the method was of type void
     */
    @SuppressWarnings({ "unchecked", "PMD.AvoidCatchingGenericException" })
    Object runMethod(ClassLoader classLoader, Object object, String signature, Object[] arguments) {
    	String errorMessage = "Could not call method with signature '" + signature + "'";
    	try {
    		// Every loader that getClassLoader can return has a cache registered during
    		// construction, and so does the cache channel loader.
    		ServiceReflectionCache reflectionCache = reflectionCaches.get(classLoader);
    		Method method = reflectionCache.getMethod(signature);
    		// Reflection failures are logged and give null. Exceptions thrown by the invoked
    		// method itself are rethrown through handleInvocationTargetException.
    		return method.invoke(object, arguments);
    	} catch (ClassNotFoundException e) {
    		LOG.error(errorMessage, e);
    	} catch (IllegalArgumentException e) {
    		LOG.error(errorMessage, e);
		} catch (IllegalAccessException e) {
			LOG.error(errorMessage, e);
		} catch (SecurityException e) {
			LOG.error(errorMessage, e);
		} catch (NoSuchMethodException e) {
			LOG.error(errorMessage, e);
		} catch (InvocationTargetException e) {
			// Retrieve the target exception and rethrow it,
			// used by the invoke when your rethrow your exception in a method that is invoked
			handleInvocationTargetException(e, errorMessage);
		}
        return null;
    }
    
    /**
     * Constructs an object
     * @param classLoader in : The class loader to be used (which should have the class to instantiate loaded)
     * @param signature in: The signature (must contain the class to be instantiated)
     * @param arguments in: The arguments that should be passed to the class
     * @return the new object, null if there was an exception
     */
    @SuppressWarnings({ "unchecked", "PMD.AvoidCatchingGenericException" })
    private Object constructObject(ClassLoader classLoader, String signature, Object[] arguments) {
    	try {
    		// Ensure threads are spawned with the correct classloader
    		Thread.currentThread().setContextClassLoader(classLoader);
    		ServiceReflectionCache reflectionCache = reflectionCaches.get(classLoader);
    		Constructor constructor = reflectionCache.getConstructor(signature);
    		return constructor.newInstance(arguments);
    	} catch (ClassNotFoundException e) {
    		LOG.error(signature, e);
    	} catch (IllegalArgumentException e) {
    		LOG.error(signature, e);
		} catch (IllegalAccessException e) {
			LOG.error(signature, e);
		} catch (SecurityException e) {
			LOG.error(signature, e);
		} catch (NoSuchMethodException e) {
			LOG.error(signature, e);
		} catch (InstantiationException e) {
			LOG.error(signature, e);
		} catch (InvocationTargetException e) {
			// Retrieve the target exception and rethrow it,
			// used by the invoke when your rethrow your exception in a method that is invoked
			handleInvocationTargetException(e, signature);
		}
        return null;
    }

	private void handleInvocationTargetException(InvocationTargetException ite, String logMessage) {
    	Throwable caughtException = ite.getTargetException();
    	if(caughtException != null) {
    		LOG.error(logMessage, caughtException);
			// Rethrow errors and unchecked exceptions as they are,
    		// wrap checked exceptions in a RuntimeException
    		if(caughtException instanceof Error) {
	    	    throw (Error)caughtException;
	    	}
	    	if(caughtException instanceof RuntimeException) {
	    	    throw (RuntimeException)caughtException;
	    	} else {
	    		// Checked exceptions are wrapped with their message only. The full exception was
	    		// logged just above.
	    		throw new RuntimeException(caughtException.getMessage());
	    	}
    	} else {
    		// No target exception: the wrapper is logged and the caller returns null.
    		LOG.error(logMessage, ite);
    	}
	}
}
