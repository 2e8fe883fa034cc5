package com.dranetor.Utilities;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the os.name system property.
 */
public class Environment {

    /** Returns true when running on Windows. */
    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    /** Returns true when running on Mac OS X. */
    public static boolean isMacOSX() {
        return osName().startsWith("mac os x");
    }

    /** The lowercased os.name property, or "" when it is not set. */
    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    }
}
