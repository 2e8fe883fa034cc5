package com.dranetor.ReportViewer;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

/**
 * The BeanInfo of {@link ReportViewerBean}, which supplies its icon.
 */
public class ReportViewerBeanBeanInfo extends SimpleBeanInfo {

    /** Returns the 32x32 colour icon, or null for the other kinds. */
    @Override
    public Image getIcon(final int iconKind) {
        if (iconKind == ICON_COLOR_32x32) {
            return loadImage("ReportViewerBean32.png");
        }
        return null;
    }
}
