package com.inet.viewer;

import java.awt.image.RGBImageFilter;

/**
 * The output is reported as 32 by 32. Pixels with x and y from 0 through 16 pass unchanged.
 */
class SwingReportScrollView$CursorFilter extends RGBImageFilter {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$CursorFilter(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setDimensions(final int width, final int height) {
        // The reported size is always 32 by 32, whatever the source image size.
        super.setDimensions(32, 32);
    }

    // Keeps the upper left 16x16 area unchanged and reduces all other pixels to their blue channel.
    public int filterRGB(final int x, final int y, final int rgb) {
        // Both tests are inclusive, so coordinates 0 through 16 are kept, 17 pixels per side.
        if (x <= 16 && y <= 16) {
            return rgb;
        }
        // Masking with 0xFF also clears alpha, so these pixels become fully transparent.
        return rgb & 0xFF;
    }
}
