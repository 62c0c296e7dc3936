package com.telmerex.util;

import java.security.Security;
import java.util.Arrays;

/**
 * Helpers for the JVM's security policy.
 */
public final class SecurityPolicyUtil {

    private static final String PACKAGE_ACCESS = "package.access";

    private SecurityPolicyUtil() {
    }

    /**
     * Adds the package prefix to the "package.access" security property when it is not listed
     * there yet, so that a security manager guards access to that package.
     */
    public static synchronized void enforcePackageAccessPolicy(String packagePrefix) {
        String packages = Security.getProperty(PACKAGE_ACCESS);
        if (packages == null || packages.isEmpty()) {
            Security.setProperty(PACKAGE_ACCESS, packagePrefix);
        } else if (!Arrays.asList(packages.split(",")).contains(packagePrefix)) {
            Security.setProperty(PACKAGE_ACCESS, packages + "," + packagePrefix);
        }
    }
}
