package com.inet.viewer;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Keeps the snapshots that the user takes of an area of the report: they go to the system
 * clipboard, from where they can be pasted into other programs.
 */
public class ScreenshotSaver {

    /**
     * Puts the snapshot on the system clipboard.
     * @param image the snapshot
     */
    public static void save( Image image ) {
        // The null owner means nothing is told when another program later replaces the clipboard
        // content.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new ImageSelection( image ), null );
    }
}
