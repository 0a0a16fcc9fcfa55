package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

/**
 * Short name for the message lookup of {@link Messages}.
 */
public class Msg {

    /**
     * @param key the key of the text
     * @return the text
     * @see Messages#getMsg(String)
     */
    public static String getMsg( String key ) {
        // Only forwards to Messages, so a key without text gives whatever Messages.getMsg returns
        // for it.
        return Messages.getMsg( key );
    }

    /**
     * @param key the key of the text
     * @param arg the argument for {0}
     * @return the text
     * @see Messages#getMsg(String, Object)
     */
    public static String getMsg( String key, Object arg ) {
        return Messages.getMsg( key, arg );
    }
}
