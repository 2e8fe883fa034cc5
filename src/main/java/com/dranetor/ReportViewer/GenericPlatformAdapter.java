package com.dranetor.ReportViewer;

import java.awt.Desktop;
import java.net.URL;

/**
 * A platform adapter for any platform. It opens URLs through java.awt.Desktop; the platform sends it no About,
 * Preferences or Quit requests.
 */
public class GenericPlatformAdapter implements PlatformAdapter {

    /** Does nothing: no requests come to relay. */
    @Override
    public void setClient(final PlatformClient client) {
    }

    /** Does nothing: there is no platform Preferences request. */
    @Override
    public void enablePreferences(final boolean enable) {
    }

    /** Returns true if the desktop can browse on this machine. */
    @Override
    public boolean canOpenURL() {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
    }

    /** Opens the URL in the desktop's browser, reporting a failure on stderr. */
    @Override
    public void openURL(final URL url) {
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception e) {
            System.err.println("Cannot open " + url + ": " + e);
        }
    }
}
