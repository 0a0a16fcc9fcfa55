package com.inet.viewer;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;
import java.util.Map;

/**
 * A font of a page with its text attributes (size, weight, posture, underline, strikethrough and,
 * for a font that is not embedded, the family). Underline and strikethrough stay out of the
 * derived font, because the painter draws them itself.
 */
class AttributedFont {

    private final Font baseFont;

    private final Hashtable attributes;

    /**
     * Built on the first call of getFont and then reused.
     */
    private Font font;

    /**
     * Creates a font from an embedded font.
     * @param font the embedded font
     * @param attributes the text attributes
     */
    AttributedFont( Font font, Hashtable attributes ) {
        this.baseFont = font;
        this.attributes = attributes;
    }

    /**
     * Creates a font by its family, which is given as {@link TextAttribute#FAMILY}.
     * @param attributes the text attributes
     */
    AttributedFont( Hashtable attributes ) {
        this( null, attributes );
    }

    /**
     * Returns the font with family, size, weight and posture applied.
     * @return the font
     */
    Font getFont() {
        if( font == null ) {
            // Works on a copy, so removing underline and strikethrough does not change the map
            // that getAttributes returns.
            Hashtable fontAttributes = new Hashtable( attributes );
            fontAttributes.remove( TextAttribute.UNDERLINE );
            fontAttributes.remove( TextAttribute.STRIKETHROUGH );
            if( baseFont != null ) {
                // For an embedded font the family is dropped, so the derived font keeps the
                // embedded glyphs instead of being looked up by name.
                fontAttributes.remove( TextAttribute.FAMILY );
                font = baseFont.deriveFont( fontAttributes );
            } else {
                font = new Font( fontAttributes );
            }
        }
        return font;
    }

    /**
     * @return the text attributes
     */
    Map getAttributes() {
        return attributes;
    }
}
