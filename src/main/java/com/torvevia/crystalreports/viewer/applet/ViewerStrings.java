package com.torvevia.crystalreports.viewer.applet;

/**
 * The strings that the viewer shows. {0} in a string stands for the application name.
 */
public class ViewerStrings {

    /** The application name. */
    public String appletName = "Report Viewer";

    /** The File menu. */
    public String fileMenuName = "File";

    /** File > Open Report File. */
    public String openReportFileMenuItem = "Open Report File...";

    /** File > Open Report URL. */
    public String openReportURLMenuItem = "Open Report URL...";

    /** File > Exit. */
    public String exitMenuItem = "Exit";

    /** The Help menu. */
    public String helpMenuName = "Help";

    /** Help > About. */
    public String aboutMenuItem = "About {0}";

    /** The About dialog's title. */
    public String aboutDialogTitle = "About {0}";

    /** The build number shown in the About dialog. */
    public String buildNumber = "Build 1.0";

    /** The copyright shown in the About dialog. */
    public String copyright = "Copyright (c) the Report Viewer authors";

    /** The rights line shown in the About dialog. */
    public String allRightsReserved = "All rights reserved.";

    /** The Open Report URL dialog's title. */
    public String openReportURLDialogTitle = "Open Report URL";

    /** The OK button. */
    public String ok = "OK";

    /** The Cancel button. */
    public String cancel = "Cancel";

    /** The description of report files in the file chooser. */
    public String crystalReportsFileType = "Report Files";
}
