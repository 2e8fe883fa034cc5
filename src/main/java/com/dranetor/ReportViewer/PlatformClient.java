package com.dranetor.ReportViewer;

/**
 * Handles the About, Preferences and Quit requests that a {@link PlatformAdapter} relays from the operating system.
 */
public interface PlatformClient {

    /** Shows the About box. */
    void handleAbout();

    /** Shows the preferences. */
    void handlePreferences();

    /** Quits the application; returns true if it quits. */
    boolean handleQuit();
}
