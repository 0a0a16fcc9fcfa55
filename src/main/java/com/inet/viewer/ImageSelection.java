/*
 * Offers one image as clipboard content under the image flavor only, and returns that image for
 * that flavor.
 */
package com.inet.viewer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image to put on the clipboard, the image counterpart of
 * {@link java.awt.datatransfer.StringSelection}.
 */
public class ImageSelection implements Transferable {

    private final Image image;

    /**
     * @param image the image to transfer
     */
    public ImageSelection( Image image ) {
        // The reference is kept as given, so later changes to the image show up in what the
        // clipboard hands out.
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    @Override
    public boolean isDataFlavorSupported( DataFlavor flavor ) {
        return DataFlavor.imageFlavor.equals( flavor );
    }

    @Override
    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
        // Any other flavor, null included, fails the check and is rejected.
        if( !isDataFlavorSupported( flavor ) ) {
            throw new UnsupportedFlavorException( flavor );
        }
        return image;
    }
}
