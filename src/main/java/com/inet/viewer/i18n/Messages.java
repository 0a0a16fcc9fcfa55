package com.inet.viewer.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the texts of the viewer from its message bundle.
 */
public class Messages {

    /**
     * Loaded once, when the class is first used; a missing bundle makes that first use fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle( "com.inet.viewer.i18n.messages" );

    /**
     * Returns the text for the key.
     * @param key the key of the text
     * @return the text, or the key if the bundle has no such text
     */
    public static String getMsg( String key ) {
        try {
            return BUNDLE.getString( key );
        } catch( MissingResourceException e ) {
            // A missing text shows its key, so the UI never fails on a missing translation.
            return key;
        }
    }

    /**
     * Returns the text for the key with {0} replaced by the argument.
     * @param key the key of the text
     * @param arg the argument
     * @return the text
     */
    public static String getMsg( String key, Object arg ) {
        // MessageFormat treats a single quote as an escape: "Can't open {0}" keeps {0} unreplaced
        // unless the quote is doubled.
        return MessageFormat.format( getMsg( key ), arg );
    }
}
