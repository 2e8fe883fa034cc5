/*
 * STAND-IN for the report renderer bean, which is not rebuilt here. This plain Swing panel has just the members that
 * ReportViewerFrame calls: it shows the location of the report it is handed (the first program argument, when there
 * is one) and, when hyperlinks are enabled and that location is a URL, a click on it fires a HyperlinkEvent to the
 * listeners.
 */
package com.dranetor.ReportViewer;

import com.torvevia.crystalreports.viewer.applet.ViewerStrings;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A stand-in for the report viewer bean that shows the location of its report.
 */
public class ReportViewerBean extends JPanel {

    /** The strings of the viewer. */
    private final ViewerStrings viewerStrings = new ViewerStrings();

    /** The location of the report, "" when there is none. */
    private String reportName = "";

    /** The report parameters, null when cleared. */
    String reportParameters;

    /** The listeners told of clicked hyperlinks. */
    private final List<HyperlinkListener> hyperlinkListeners = new ArrayList<HyperlinkListener>();

    /** True when clicks on a URL fire hyperlink events. */
    private boolean hyperlinkEnabled;

    /** True between start and stop. */
    boolean running;

    /** Shows the report location. */
    final JLabel reportLabel = new JLabel("", SwingConstants.CENTER);

    /** Constructs the viewer with no report. */
    public ReportViewerBean() {
        super(new BorderLayout());
        add(reportLabel, BorderLayout.CENTER);
        reportLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                reportClicked();
            }
        });
    }

    /** Initializes the viewer; the first argument, when there is one, is the report. The host objects are unused. */
    public void init(final String[] args, final Object applet, final Object context, final Object properties) {
        if (args.length > 0) {
            setReport(args[0]);
        }
    }

    /** Returns the strings of the viewer. */
    public ViewerStrings getViewerStrings() {
        return viewerStrings;
    }

    /** Returns the location of the report, "" when there is none. */
    public String getReportName() {
        return reportName;
    }

    /** Sets the report parameters; null clears them. */
    public void setReportParameters(final String parameters) {
        reportParameters = parameters;
    }

    /** Shows the report at <code>location</code>, a file name or a URL. */
    public void setReport(final String location) {
        reportName = location;
        reportLabel.setText(location);
    }

    /** Adds a listener told of clicked hyperlinks. */
    public void addHyperlinkListener(final HyperlinkListener listener) {
        hyperlinkListeners.add(listener);
    }

    /** Enables or disables hyperlinks. */
    public void setEnableHyperlink(final boolean enable) {
        hyperlinkEnabled = enable;
    }

    /** Starts the viewer. */
    public void start() {
        running = true;
    }

    /** Stops the viewer. */
    public void stop() {
        running = false;
    }

    /** Releases the listeners and components of the viewer. */
    public void destroy() {
        hyperlinkListeners.clear();
        removeAll();
    }

    /** Fires a hyperlink event when hyperlinks are enabled and the report location is a URL. */
    private void reportClicked() {
        if (!hyperlinkEnabled) {
            return;
        }
        final URL url;
        try {
            url = new URL(reportName);
        } catch (MalformedURLException e) {
            return;
        }
        final HyperlinkEvent event = new HyperlinkEvent(this, url);
        for (final HyperlinkListener listener : hyperlinkListeners) {
            listener.hyperlinkClicked(event);
        }
    }
}
