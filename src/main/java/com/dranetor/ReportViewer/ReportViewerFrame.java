/*
 * Hosts a single report viewer bean in a Swing desktop window, with File and Help menus for
 * opening a report from a local file or a URL, showing an About box and quitting. main sets the
 * look and feel and the popup mode, then builds the frame on the event dispatch thread and calls
 * run. run starts the bean and, when no arguments were given, prompts for a report at once. Menu
 * items all route through actionPerformed by their action command strings, while a platform
 * adapter chosen at startup relays About and Quit requests from the operating system and opens
 * clicked report hyperlinks. Both open paths end by clearing the bean's report parameters and
 * handing it a report location, and the modal URL dialog reports a cancel as null.
 */
package com.dranetor.ReportViewer;

import com.torvevia.crystalreports.viewer.applet.ViewerStrings;
import com.torvevia.crystalreports.viewer.core.LocalizedStrings;
import com.dranetor.Utilities.Environment;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.BeanInfo;
import java.io.File;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * An application that contains a single {@link ReportViewerBean ReportViewerBean} and enough controls to create and
 * display a report.
 */
public class ReportViewerFrame extends JFrame implements ActionListener, PlatformClient, HyperlinkListener {

    /**
     * Controls whether the TSLVs should be displayed by default. This doesn't yet have a user interface.
     */
    static final boolean showTSLVs = true;

    /*
     * Starts up the application.
     */
    public static void main(final String args[]) {

        // Use the System Look & Feel when running on Windows.
        if (Environment.isWindows()) {
            // The look and feel has to be installed before any Swing component is created, which
            // is why this runs in main ahead of the frame; any failure just leaves the default
            // look and feel in place.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignore) {
            }
        }

        // Disable lightweight popup menus
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // Now start the application
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // An empty args array makes openReport true, so starting with no arguments leads
                // straight to a file or URL prompt; the arguments themselves reach the bean
                // through init in the constructor. Construction and run both happen on the event
                // dispatch thread because both create and show Swing components.
                new ReportViewerFrame(args).run(args.length == 0);
            }
        });
    }

    /********************************************* APPLET INITIALIZATION **********************************************/

    /** The bean operating in this application. */
    ReportViewerBean viewer = new ReportViewerBean();

    /** Does platform-specific stuff. Null if constructor hasn't been called yet. */
    private PlatformAdapter platformAdapter;

    /** The global instance of the "About" dialog box. Null if constructor hasn't been called yet. */
    private JDialog aboutDialog;

    /**
     * Constructs an application that contains a single ReportViewerBean and enough user interface controls to create
     * and display a report.
     */
    public ReportViewerFrame(final String[] args) {
        // Initialize the viewer
        viewer.init(args, null, null, null);

        // Get the viewer's localized strings for later use
        final ViewerStrings viewerStrings = viewer.getViewerStrings();

        // Set the frame title
        setTitle(viewerStrings.appletName);

        // Create an "About" dialog box (use it in all situations, even on Mac OS X)
        aboutDialog = new AboutDialog(this, viewerStrings);

        // Register as a handler of platform-specific events (e.g. File/Preferences/About menu)
        registerAsPlatformClient();

        // Create a menu bar
        final JMenuBar menuBar = new JMenuBar();

        // Create a "File" menu plus menu items
        final JMenu fileMenu = new JMenu(viewerStrings.fileMenuName);
        menuBar.add(fileMenu);

        // The action command given here must match the string tested in actionPerformed exactly,
        // otherwise the item does nothing when chosen.
        final JMenuItem openFileItem = newMenuItem(viewerStrings.openReportFileMenuItem, "openFile");
        // menuMask is the platform's menu shortcut modifier, so this binds Ctrl+O on Windows and
        // Command+O on Mac OS X.
        openFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, menuMask));
        fileMenu.add(openFileItem);
        final JMenuItem openURLItem = newMenuItem(viewerStrings.openReportURLMenuItem, "openURL");
        fileMenu.add(openURLItem);

        // Add the Exit menu item, but not on Mac OS X (where it'll be in the Application menu instead)
        if (!Environment.isMacOSX()) {
            // On Mac OS X neither Exit nor the Help menu is built; quitting and About then arrive
            // only through the platform adapter calling handleQuit and handleAbout.
            fileMenu.addSeparator();
            final JMenuItem exitItem = newMenuItem(viewerStrings.exitMenuItem, "exit");
            fileMenu.add(exitItem);

            // Create a "Help" menu plus menu items
            final JMenu helpMenu = new JMenu(viewerStrings.helpMenuName);
            menuBar.add(helpMenu);
            // The localized About label holds a placeholder that LocalizedStrings.expand fills
            // with the application name.
            final JMenuItem aboutItem = newMenuItem(LocalizedStrings.expand(viewerStrings.aboutMenuItem,
                                                                            new String[] { viewerStrings.appletName }),
                                                    "about");
            helpMenu.add(aboutItem);
        }

        // Set the menu bar
        setJMenuBar(menuBar);

        // Quit when the user closes the window.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // Closing the window ends the whole process through the same path as the Exit menu
                // item.
                handleQuit();
            }
        });

        // Place the viewer in the center of the window
        getContentPane().add(viewer, BorderLayout.CENTER);

        // Size the window to 700x500 plus the frame insets, which are known once it is displayable
        pack();
        final Insets i = getInsets();
        // Example: with a top inset of 30 and side and bottom insets of 4, the frame becomes 708
        // by 534, leaving 700 by 500 inside the borders for the menu bar and the viewer.
        setSize(i.left + 700 + i.right, i.top + 500 + i.bottom);

        // The initialization stage is complete.
        setVisible(true);
    }

    /********************************************* MENU CONFIGURATION **************************************************/

    /**
     * Registers as a handler of Preferences/About/Quit menu items through a platform-specific adapter.
     */
    private void registerAsPlatformClient() {
        // On Mac OS X, integrate into the Mac environment
        if (Environment.isMacOSX()) {
            // These Mac look and feel properties are set here, before the constructor builds the
            // menu bar, and the About name reuses the localized application name.
            System.setProperty("com.apple.mrj.application.apple.menu.about.name",
                               viewer.getViewerStrings().appletName);
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.showGrowBox", "true");
            try {
                // The adapter is loaded reflectively by name, so the platform-specific class is
                // only touched on its own platform; a missing class, a failed instantiation or a
                // wrong type all leave platformAdapter null.
                platformAdapter = (PlatformAdapter) Class.forName("com.dranetor.ReportViewer.OSXPlatformAdapter")
                                                         .newInstance();
            } catch (Exception ignore) {
            }
        } else if (Environment.isWindows()) {
            try {
                platformAdapter = (PlatformAdapter) Class.forName("com.dranetor.ReportViewer.WindowsPlatformAdapter")
                                                         .newInstance();
            } catch (Exception ignore) {
            }
        }

        // Fall back and use the generic adapter for other operating systems or if loading the adapter failed
        if (platformAdapter == null) {
            // The generic adapter covers other operating systems and any failed reflective load,
            // so platformAdapter is never null once this method returns, which run and
            // hyperlinkClicked rely on.
            platformAdapter = new GenericPlatformAdapter();
        }

        // Preferences are disabled on all platforms
        platformAdapter.setClient(this);
        // With preferences disabled and handlePreferences empty, a Preferences request has no
        // effect on any platform.
        platformAdapter.enablePreferences(false);
    }

    /**
     * A convenience method that creates and returns a new JMenuItem.
     */
    private JMenuItem newMenuItem(final String label, final String command) {
        // Every item shares this frame as its listener; only the command string tells them apart
        // in actionPerformed.
        final JMenuItem item = new JMenuItem(label);
        item.addActionListener(this);
        item.setActionCommand(command);
        return item;
    }

    /*********************************************** SPECIFIC ACTIONS **************************************************/

    /**
     * Returns true iff JRC is present (i.e. can be dynamically loaded). This is used to determine whether we allow the
     * end-user to load RPT files because they can only do this if JRC is available.
     * 
     * @return true if JRC is present and false if it is not.
     */
    private static boolean isJRCAvailable() {
        try {
            // Only loading the class matters; if it cannot be found, Class.forName throws and the
            // probe returns false. The result is computed once, at class initialization, into
            // jrcAvailable.
            Class.forName("com.dranetor.reports.reportengineinterface.JPEReportSourceFactory");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Run the application after it has been constructed.
     * 
     * @param openReport true to show an open report dialog box on startup.
     */
    void run(final boolean openReport) {
        // Report hyperlinks are only enabled when the adapter can open URLs, because every click
        // is forwarded to platformAdapter.openURL in hyperlinkClicked.
        if (platformAdapter.canOpenURL()) {
            viewer.addHyperlinkListener(this);
            viewer.setEnableHyperlink(true);
        }
        // Let the viewer start up
        viewer.start();

        // Optionally open the Open Report File (or Open Report URL) dialog box if this is a stand-alone application
        // with no arguments specified (to make things simple for the user).
        if (openReport) {
            // Without JRC, RPT files cannot be opened, so the startup prompt falls back to asking
            // for a URL.
            if (jrcAvailable) {
                openReportFile();
            } else {
                openReportURL();
            }
        }
    }

    /**
     * Shows the Open Report URL dialog box and tells the viewer to show the report at the URL that the user specifies.
     */
    void openReportURL() {

        // If we don't have a viewer we can't do anything
        if (viewer == null) {
            return;
        }

        // Let the user choose a report
        String reportURL = viewer.getReportName();
        // The dialog is prefilled with the bean's current report name, so reopening it shows the
        // last location.
        URLDialog urlDialog = new URLDialog(this, reportURL, viewer.getViewerStrings());
        // The dialog is modal, so this call blocks until OK, Cancel, Escape or the close box
        // disposes it; only then is the result read.
        urlDialog.setVisible(true);
        // getReportURL returns null after any cancel path, and the OK path only closes the dialog
        // while the field holds text.
        reportURL = urlDialog.getReportURL();
        urlDialog.dispose();
        urlDialog = null;

        // Give up if the user cancels
        if (reportURL == null) {
            return;
        }

        // Tell the viewer about the report that the user chose to view.
        viewer.setReportParameters(null);
        // Clearing the parameters first means the newly chosen report starts without parameters
        // left over from the previous one; the file path does the same.
        viewer.setReport(reportURL);
    }

    /**
     * Shows the Open Report File dialog box and tells the viewer to show the file that the user specifies.
     */
    void openReportFile() {

        // If we don't have a viewer we can't do anything
        if (viewer == null) {
            return;
        }

        // Let the user choose a report file
        File reportFile = null;
        // When the bean already has a report name, the chooser opens in that file's directory. A
        // bare name with no parent directory gives null, and JFileChooser then starts in the
        // user's default directory.
        if (viewer.getReportName().length() > 0) {
            reportFile = new File(viewer.getReportName());
        }
        final JFileChooser chooser = new JFileChooser(reportFile == null ? null : reportFile.getParentFile());
        chooser.setFileFilter(new FileFilter() {
            @Override
            public String getDescription() {
                return viewer.getViewerStrings().crystalReportsFileType;
            }

            @Override
            public boolean accept(final File file) {
                // Directories always pass so the user can navigate. Names are lowercased with
                // Locale.ENGLISH, so "Sales.RPT" matches regardless of the default locale's casing
                // rules. RPT files are listed only when JRC is available, while EPF and ETF files
                // always are.
                return file.isDirectory()
                       || (jrcAvailable && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".rpt"))
                       || (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".epf"))
                       || (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".etf"))
                ;
            }
        });
        // Cancelling or closing the chooser leaves the current report unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Append the ".rpt" extension if the file name has none of the known extensions
        String reportFileName = chooser.getSelectedFile().getAbsolutePath();
        // Example: typing "sales" yields an absolute path ending in "sales.rpt", while "Q1.EPF" is
        // kept as is because the test ignores case. A name like "data.txt" becomes "data.txt.rpt".
        if ((!reportFileName.toLowerCase(Locale.ENGLISH).endsWith(".rpt"))
            && (!reportFileName.toLowerCase(Locale.ENGLISH).endsWith(".epf"))
            && (!reportFileName.toLowerCase(Locale.ENGLISH).endsWith(".etf"))) {
            reportFileName += ".rpt";
        }

        // Tell the viewer about the file that the user chose to view.
        viewer.setReportParameters(null);
        viewer.setReport(reportFileName);
    }

    /*********************************************** HANDLE MENU EVENTS ***********************************************/

    /**
     * Listen for events from the menu items we added in the constructor. Depending on the Action Command for the event
     * (which identifies the menu item) we do one of a variety of things:
     * <ul>
     * <li>About: displays the About dialog. <li>Exit: Quit. <li>OpenURL: show the Open Report URL dialog and tell the
     * viewer what report to show. <li>OpenFile: show the Open Report File dialog and tell the viewer what file to show.
     * </ul>
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Unrecognized commands are ignored; the strings are the ones passed to newMenuItem in the
        // constructor.
        if (e.getActionCommand().equals("exit")) {
            handleQuit();
        } else if (e.getActionCommand().equals("openURL")) {
            openReportURL();
        } else if (e.getActionCommand().equals("openFile")) {
            openReportFile();
        } else if (e.getActionCommand().equals("about")) {
            handleAbout();
        }
    }

    /** This relays an event from the platform adapter. */
    @Override
    public void handleAbout() {
        // The same dialog instance is reused on every call; Escape only hides it, and its
        // setVisible override recenters it over the frame each time it is shown.
        aboutDialog.setVisible(true);
    }

    /** This relays an event from the platform adapter. */
    @Override
    public void handlePreferences() {

    }

    /** This relays an event from the platform adapter. */
    @Override
    public boolean handleQuit() {
        // Let the viewer finish and de-allocate its resources
        if (viewer != null) {
            // The bean is stopped before it is destroyed, following the applet lifecycle order of
            // start, stop, destroy.
            viewer.stop();
            viewer.destroy();
        }

        // Remove all components from the frame and destroy it to exit.
        removeAll();
        // System.exit ends the process whatever other windows are open, so this method is the one
        // exit point for the menu item, the close box and the platform adapter.
        dispose();
        System.exit(0);
        return true;
    }

    /** Handle the event that is fired when the user clicks a hyperlink in the Report Window. */
    @Override
    public void hyperlinkClicked(final HyperlinkEvent e) {
        // Reached only when run registered this frame as a hyperlink listener, which requires
        // platformAdapter.canOpenURL to have returned true.
        platformAdapter.openURL(e.getURL());
    }

    /********************************************* "ABOUT" DIALOG BOX **************************************************/

    /**
     * The "About" dialog.
     */
    private static class AboutDialog extends JDialog {
        /** The margins we set on the container of the dialog's components. */
        static final Insets containerInsets = new Insets(20, 20, 20, 20);

        /** Constructs a new AboutDialog with localized use of <code>viewerStrings</code>. */
        public AboutDialog(final Frame parent, final ViewerStrings viewerStrings) {
            // On Mac OS X the title is left empty; elsewhere it is the localized About title with
            // the application name filled in.
            super(parent,
                  Environment.isMacOSX() ? ""
                      : LocalizedStrings.expand(viewerStrings.aboutDialogTitle,
                                                new String[] { viewerStrings.appletName }));
            // Use a border layout with an inner container that adjusts its margins
            getContentPane().setLayout(new BorderLayout());
            // The anonymous Container reports fixed 20-pixel insets, which its BorderLayout
            // honors, giving the margin around the icon and text. That Insets object is a shared
            // static, so it must not be modified.
            final Container container = new Container() {
                // Override getInsets so that it returns the insets that we specify
                @Override
                public Insets getInsets() {
                    return containerInsets;
                }
            };
            getContentPane().add(container, BorderLayout.CENTER);

            // Show the viewer bean's icon at the top of the dialog
            container.setLayout(new BorderLayout(20, 20));
            // The icon is the bean's 32x32 colour BeanInfo image, so the About box shows the same
            // icon as the bean.
            final Icon icon = new ImageIcon(new ReportViewerBeanBeanInfo().getIcon(BeanInfo.ICON_COLOR_32x32));
            container.add(new JLabel(icon), BorderLayout.NORTH);
            // HTML labels let one JLabel show the bold name and the build number on two centered
            // lines.
            String appName = "<html><center><b>" + viewerStrings.appletName + "</b><br>" + viewerStrings.buildNumber
                             + "</html>";
            container.add(new JLabel(appName, SwingConstants.CENTER), BorderLayout.CENTER);
            String copyright = "<html><center>" + viewerStrings.copyright + "<br>" + viewerStrings.allRightsReserved
                               + "</html>";
            container.add(new JLabel(copyright, SwingConstants.CENTER), BorderLayout.SOUTH);

            // Make the dialog box un-resizable.
            setResizable(false);

            // Dismiss the dialog box when the ESCAPE key is pressed
            final ActionListener cancelListener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    setVisible(false);
                }
            };
            // Escape hides the dialog rather than disposing it, which keeps the single instance
            // reusable from handleAbout.
            getRootPane().registerKeyboardAction(cancelListener,
                                                 KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                                 JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        /** Overrides setVisible so that it computes the preferred size and location of the dialog. */
        @Override
        public void setVisible(final boolean visible) {
            // Size and position the dialog box based on our parent's current size
            // and location
            if (visible) {
                // pack comes first so that getBounds returns the preferred size before centering.
                // Example: a parent at x 100 and 700 wide with a 300-wide dialog gives x = 100 +
                // 200 = 300. A 900-wide dialog over a parent at x 0 would give -100, which is
                // clamped to 20. y is computed the same way.
                pack();
                final Rectangle parentBounds = getParent().getBounds();
                final Rectangle bounds = getBounds();
                int x = parentBounds.x + (parentBounds.width - bounds.width) / 2;
                if (x < 20) {
                    x = 20;
                }
                int y = parentBounds.y + (parentBounds.height - bounds.height) / 2;
                if (y < 20) {
                    y = 20;
                }
                setLocation(x, y);
            }

            // Set visibility
            super.setVisible(visible);
        }
    }

    /********************************************* OPEN REPORT URL DIALOG **********************************************/

    /** True iff JRC can be loaded, so that RPT files can be opened. */
    static final boolean jrcAvailable = isJRCAvailable();

    /**
     * Queried once from the default toolkit at class initialization and used for the Open File
     * accelerator.
     */
    private static final int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    /**
     * The dialog box that this application shows to obtain the location of the report to distill. (The "OK" button is
     * only enabled when the "URL" input box has some input. The user may click "Cancel" whenever he wants).
     */
    private static class URLDialog extends JDialog {

        /** The "Report URL" input box. */
        private JTextField reportURLField;

        /** The "OK" button. Only enabled when there is input in the "Report URL:" field. */
        private JButton okButton;

        /** The "Cancel" button. Always enabled. */
        private JButton cancelButton;

        /**
         * Number of pixels between the edge of the dialog box and the input box or buttons, and between the buttons
         * themselves.
         */
        private static final int bigGap = 10;

        /**
         * Construct the "Open Report URL" dialog and position it within its parent frame.
         * 
         * @param parent The dialog's parent frame.
         * @param initialReportURL Initial contents of the Report URL input box.
         * @param viewerStrings The localized strings to use.
         */
        public URLDialog (final Frame parent, final String initialReportURL, final ViewerStrings viewerStrings) {

            // Make the dialog box modal
            super(parent, true);

            // Create the machinery that lets the user type in a URL and respond accordingly
            init(viewerStrings);

            // Initialize the "Report URL:" field based on the viewer's current "URL" setting.
            reportURLField.setText(initialReportURL);
            // Called after the text is set, so OK starts disabled when the initial report name is
            // empty.
            updateOKButton();

            // Size the dialog box by asking its widgets for their preferred size
            pack();

            // Position the dialog box relative to its parent
            final Rectangle parentBounds = getParent().getBounds();
            // Same centering and 20-pixel clamp as the About dialog, but done only once here,
            // since a new URL dialog is created for each open.
            final Rectangle bounds = getBounds();
            int x = parentBounds.x + (parentBounds.width - bounds.width) / 2;
            if (x < 20) {
                x = 20;
            }
            int y = parentBounds.y + (parentBounds.height - bounds.height) / 2;
            if (y < 20) {
                y = 20;
            }
            setLocation(x, y);
        }

        /** Part of construction. */
        private void init(final ViewerStrings viewerStrings) {
            // Create the two areas of the dialog (input and buttons)
            setTitle(viewerStrings.openReportURLDialogTitle);
            // The dialog is resizable, and the input row takes all the extra space, so widening
            // the dialog widens the URL field.
            setResizable(true);
            getContentPane().setLayout(new GridBagLayout());
            createInput();
            createControls(viewerStrings);

            // Now listen for the obvious events
            registerListeners();
        }

        /** Create the upper part of the dialog that accepts a URL from the user. */
        private void createInput() {

            // Create an inner panel to hold the text field
            final JPanel inputPanel = new JPanel();
            inputPanel.setLayout(new BorderLayout());

            // Add the URL input field
            reportURLField = new JTextField();
            inputPanel.add(reportURLField, BorderLayout.CENTER);

            // Place the inner input panel on the dialog
            GridBagConstraints constraints = new GridBagConstraints();
            // Row 0 has weighty 1 and fill BOTH, so extra width and height go to the input panel,
            // while the buttons in row 1 have weighty 0 and keep their height.
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = new Insets(bigGap, bigGap, bigGap, bigGap);
            getContentPane().add(inputPanel, constraints);
        }

        /**
         * Create the OK/Cancel buttons toward the bottom of the dialog.
         * 
         * @param viewerStrings the viewer strings to use.
         */
        private void createControls(final ViewerStrings viewerStrings) {

            // Create an inner box to hold the buttons in a
            // row with a horizontal strut between them. The horizontal
            // glue will force the buttons to be pushed to the right of
            // the box.
            final Box controlBox = Box.createHorizontalBox();
            // Glue before the buttons absorbs the spare width and pushes both buttons to the right
            // edge; the strut keeps bigGap pixels between them.
            controlBox.add(Box.createHorizontalGlue());

            // Create the buttons
            okButton = new JButton(viewerStrings.ok);
            cancelButton = new JButton(viewerStrings.cancel);

            // Use a button order that conforms to the platform (OS X is Cancel/OK,
            // Windows/Unix are OK/Cancel)
            if (Environment.isMacOSX()) {
                controlBox.add(cancelButton);
                controlBox.add(Box.createHorizontalStrut(bigGap));
                controlBox.add(okButton);
            } else {
                controlBox.add(okButton);
                controlBox.add(Box.createHorizontalStrut(bigGap));
                controlBox.add(cancelButton);
            }

            // Place the inner controls panel on the dialog
            final GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            constraints.weighty = 0.0;
            constraints.gridx = 0;
            constraints.gridy = 1;
            // The top inset is zero because the input row's bottom inset already provides the
            // bigGap spacing.
            constraints.insets = new Insets(0, bigGap, bigGap, bigGap);
            getContentPane().add(controlBox, constraints);
        }

        /** Listen for basic dialog box events (i.e. OK, Cancel, and non-null input). */
        private void registerListeners() {

            // Do the same thing the user hit the "OK" button...
            final ActionListener okListener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Enter in the text field reuses this listener, so an empty field is ignored
                    // there too. cancelled stays false, so getReportURL later returns the typed
                    // text.
                    if (getReportURL().length() > 0) {
                        // ...but only if there is a report URL
                        dispose();
                    }
                }
            };
            okButton.addActionListener(okListener);
            
            // Do the same as if the user hit the "Cancel" button...
            final ActionListener cancelListener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                	// Setting cancelled before dispose makes getReportURL return null even when
                	// the field still holds text, which openReportURL treats as giving up.
                	cancelled=true;
                    dispose();
                }
            };
            cancelButton.addActionListener(cancelListener);
            
            // Update the "OK" button enabled state whenever a key is released
            reportURLField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(final KeyEvent e) {
                    // Updated on key release, so the enabled state follows each typed edit.
                    updateOKButton();
                }
            });
            reportURLField.addActionListener(okListener);
            
            // Do the same as if the user hit the "Cancel" button if the user closes the dialog
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                	// The close box counts as a cancel, the same as the Cancel button and Escape.
                	cancelled=true;
                    dispose();
                }
            });

            // Dismiss the dialog box without saving any changes if the
            // user presses ESCAPE
            getRootPane().registerKeyboardAction(cancelListener,
                                                 KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                                 JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        /**
         * Enable or disable the OK button based on whether there is input in the "URL:" field. This should be called
         * whenever the state or contents of the "URL:" field change.
         */
        final void updateOKButton() {
            // Any non-empty text enables OK, including text made only of spaces.
            okButton.setEnabled(getReportURL().length() > 0);
        }

        /**
         * Set only by the cancel paths and never reset, since each URL dialog is shown just once
         * and then disposed.
         */
        boolean cancelled=false;
        /** Return the Report URL typed by the user, or null if the dialog was cancelled. */
        public String getReportURL() {
        	// Checked before the field is read, so a cancelled dialog yields null no matter what
        	// was typed.
        	if (cancelled) return null;
            return reportURLField.getText();
        }
    }
}
