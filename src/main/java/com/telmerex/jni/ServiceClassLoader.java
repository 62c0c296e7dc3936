package com.telmerex.jni;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class loader of one CD instance. It reads the instance's configuration location first and
 * defines the program's classes itself, from the JVM's class path, so that each instance has its
 * own static state. Platform classes, logging and this package (the ServiceHandler itself) come
 * from the parent.
 */
public class ServiceClassLoader extends URLClassLoader {

    private static final String[] PARENT_FIRST_PREFIXES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.", "org.slf4j.", "com.telmerex.jni."
    };

    private final String configurationName;

    public ServiceClassLoader(ClassLoader parent, String configurationName, String configurationLocation) {
        super(buildClassPath(configurationLocation), parent);
        this.configurationName = configurationName;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && !isParentFirst(name)) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException e) {
                    // not on this instance's class path, ask the parent
                }
            }
            if (loaded == null) {
                loaded = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /**
     * Resources of the instance, such as its configuration files, win over the parent's.
     */
    @Override
    public URL getResource(String name) {
        URL resource = findResource(name);
        return resource != null ? resource : super.getResource(name);
    }

    private static boolean isParentFirst(String className) {
        for (String prefix : PARENT_FIRST_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static URL[] buildClassPath(String configurationLocation) {
        List<URL> urls = new ArrayList<>();
        try {
            urls.add(new File(configurationLocation).toURI().toURL());
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    urls.add(new File(entry).toURI().toURL());
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid class path entry for " + configurationLocation, e);
        }
        return urls.toArray(new URL[0]);
    }
}
