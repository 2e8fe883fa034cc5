package com.dranetor.ReportViewer;

import java.net.URL;

/**
 * Does platform-specific work for the application: relays operating system requests to a {@link PlatformClient} and
 * opens URLs.
 */
public interface PlatformAdapter {

    /** Sets the client that handles the requests of the operating system. */
    void setClient(PlatformClient client);

    /** Enables or disables the platform's Preferences request. */
    void enablePreferences(boolean enable);

    /** Returns true if this adapter can open URLs. */
    boolean canOpenURL();

    /** Opens the URL, e.g. in a browser. */
    void openURL(URL url);
}
