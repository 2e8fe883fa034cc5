package com.dranetor.ReportViewer;

import java.util.EventListener;

/**
 * Listens for hyperlinks clicked in a report.
 */
public interface HyperlinkListener extends EventListener {

    /** Called when the user clicks a hyperlink. */
    void hyperlinkClicked(HyperlinkEvent e);
}
