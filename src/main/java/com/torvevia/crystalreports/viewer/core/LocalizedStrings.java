package com.torvevia.crystalreports.viewer.core;

/**
 * Helpers for localized strings.
 */
public class LocalizedStrings {

    /**
     * Returns <code>text</code> with each placeholder {0}, {1}, ... replaced by the matching string of
     * <code>args</code>.
     */
    public static String expand(final String text, final String[] args) {
        String expanded = text;
        for (int i = 0; i < args.length; i++) {
            expanded = expanded.replace("{" + i + "}", args[i]);
        }
        return expanded;
    }
}
