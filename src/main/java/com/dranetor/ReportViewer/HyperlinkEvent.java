package com.dranetor.ReportViewer;

import java.net.URL;
import java.util.EventObject;

/**
 * The event fired when the user clicks a hyperlink in a report.
 */
public class HyperlinkEvent extends EventObject {

    /** The clicked URL. */
    private final URL url;

    /** Constructs an event from <code>source</code> for the clicked <code>url</code>. */
    public HyperlinkEvent(final Object source, final URL url) {
        super(source);
        this.url = url;
    }

    /** Returns the clicked URL. */
    public URL getURL() {
        return url;
    }
}
