/*
 * Holds the previous and current base package names as constants.
 */
package com.lordeTia.quartz;

public abstract class PackageName {
    public static final String OLD_PACKAGE_NAME = "com.aspectworks.quartz";
    public static final String NEW_PACKAGE_NAME = "com.lordeTia.quartz";
}
