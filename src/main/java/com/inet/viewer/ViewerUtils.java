package com.inet.viewer;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

import com.inet.viewer.i18n.Messages;

/**
 * Static helper methods of the viewer: logging, images, version information, preferences and
 * embedded fonts.
 */
public class ViewerUtils {

    /**
     * The version of the page protocol that this viewer understands.
     */
    static final int PROTOCOL_VERSION = 1;

    /**
     * Memory in bytes that the page cache may use before the viewer stops preloading pages.
     */
    static final long MEMORY_LIMIT = Runtime.getRuntime().maxMemory() * 3 / 4;

    /**
     * The stream for log output, null if logging is off.
     */
    static PrintStream logStream = System.out;

    /**
     * Null until a server reply carries a protocol version; only setVersionInfo sets it, and a
     * null argument there keeps the value it already has.
     */
    private static String protocolVersion;

    private static String ccVersion;

    private static Frame frame;

    /**
     * The browser of the viewer's links; it keeps its window and history from link to link.
     */
    private static SwingBrowser browser;

    /**
     * Writes a debug message to the log.
     * @param msg the message
     */
    public static void debug( String msg ) {
        log( msg );
    }

    /**
     * Writes a message to the log.
     * @param msg the message
     */
    public static void log( String msg ) {
        // Reads the field once, so logging being turned off by another thread between the null
        // check and println can't cause a NullPointerException.
        PrintStream out = logStream;
        if( out != null ) {
            out.println( msg );
        }
    }

    /**
     * Writes an error message to the log.
     * @param msg the message
     */
    public static void error( String msg ) {
        log( "Error: " + msg );
    }

    /**
     * Writes the stack trace of the throwable to the log.
     * @param th the throwable
     */
    public static void printStackTrace( Throwable th ) {
        // Same single read as in log, so a concurrent switch to null can't break the call.
        PrintStream out = logStream;
        if( out != null ) {
            th.printStackTrace( out );
        }
    }

    /**
     * Loads an image from the images folder of the viewer.
     * @param fileName the file name of the image
     * @return the image or null if there is no such image
     */
    public static ImageIcon getImageIcon( String fileName ) {
        // A relative name resolves against this class's package, so the image lies in
        // com/inet/viewer/images on the class path.
        URL url = ViewerUtils.class.getResource( "images/" + fileName );
        if( url == null ) {
            error( "image not found: " + fileName );
            return null;
        }
        return new ImageIcon( url, fileName );
    }

    /**
     * Returns a frame that serves as image observer.
     * @return the frame
     */
    public static synchronized Frame getFrame() {
        // The method is synchronized, so concurrent first calls still create only one frame.
        if( frame == null ) {
            frame = new Frame();
        }
        return frame;
    }

    /**
     * Stores the versions that the server has sent.
     * @param protocol the protocol version of the server
     * @param srvVersion the version of the report server
     */
    public static void setVersionInfo( String protocol, String srvVersion ) {
        // Null arguments keep the stored values, so a reply without version data doesn't erase
        // them.
        if( protocol != null ) {
            protocolVersion = protocol;
        }
        if( srvVersion != null ) {
            ccVersion = srvVersion;
        }
    }

    /**
     * @return the version of the report server or null if unknown
     */
    public static String getCCVersion() {
        return ccVersion;
    }

    /**
     * @return the protocol version of the server or null if unknown
     */
    public static String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns whether the server uses a newer protocol than this viewer.
     * @return true if the server's protocol version is higher than the viewer's
     */
    public static boolean isNewerProtocolVersion() {
        try {
            // The server version may have a fraction: "1.1" parses to 1.1, which is above 1 and
            // counts as newer. A value that is no number counts as not newer.
            return protocolVersion != null && Double.parseDouble( protocolVersion ) > PROTOCOL_VERSION;
        } catch( NumberFormatException e ) {
            return false;
        }
    }

    /**
     * @return the Java version, for example 1.8 or 17
     */
    public static double getJavaVersion() {
        // The property is "1.8" up to Java 8 and "9", "17" and so on after it, and both forms
        // parse as a double.
        return Double.parseDouble( System.getProperty( "java.specification.version" ) );
    }

    /**
     * Reads a user preference of the viewer.
     * @param node the preference node
     * @param key the key
     * @param def the default value
     * @return the value or the default
     */
    public static String getStringPref( String node, String key, String def ) {
        // Nodes lie below the user preference node of the com.inet.viewer package; a missing key
        // gives def.
        return Preferences.userNodeForPackage( ViewerUtils.class ).node( node ).get( key, def );
    }

    /**
     * Stores a user preference of the viewer.
     * @param node the preference node
     * @param key the key
     * @param value the value
     */
    public static void setStringPref( String node, String key, String value ) {
        Preferences.userNodeForPackage( ViewerUtils.class ).node( node ).put( key, value );
    }

    /**
     * Calls a method of java.awt.Desktop with one argument, for example "browse" with a URI.
     * @param methodName the name of the method
     * @param arg the argument
     * @return true if the desktop supports the action and it was called
     * @throws Exception if the call fails
     */
    public static boolean useDesktopMethod( String methodName, Object arg ) throws Exception {
        if( !java.awt.Desktop.isDesktopSupported() ) {
            return false;
        }
        java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
        // Desktop.Action constants are the method names in upper case, so "browse" maps to BROWSE.
        // A name without an action makes valueOf throw IllegalArgumentException.
        if( !desktop.isSupported( java.awt.Desktop.Action.valueOf( methodName.toUpperCase() ) ) ) {
            return false;
        }
        // The lookup uses the argument's runtime class, so it finds only a method whose parameter
        // type is exactly that class.
        java.awt.Desktop.class.getMethod( methodName, arg.getClass() ).invoke( desktop, arg );
        return true;
    }

    /**
     * Opens the document with the system's browser or with the internal HTML viewer, the same
     * window for every document.
     * @param uri the document
     * @throws Exception if the URI is no valid URL
     */
    public static void showDocumentOldMethod( URI uri ) throws Exception {
        if( browser == null ) {
            browser = new SwingBrowser();
        }
        browser.showUrl( uri.toString(), null );
    }

    /**
     * @return the modifier mask of the menu shortcut key
     */
    public static int getShortcutMask() {
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }

    /**
     * Runs the task on the event dispatch thread and waits for it.
     * @param task the task
     * @throws Exception if the task fails or the wait is interrupted
     */
    public static void runOnEventThread( Runnable task ) throws Exception {
        // invokeAndWait throws an Error when called on the dispatch thread, so there the task runs
        // directly.
        if( EventQueue.isDispatchThread() ) {
            task.run();
        } else {
            EventQueue.invokeAndWait( task );
        }
    }

    /**
     * Checks that the start value of a range is not higher than its end value.
     * @param start the start value
     * @param end the end value
     * @param type the prompt type
     * @return null if the range is valid, else the message for the user
     */
    public static String checkRange( Object start, Object end, int type ) {
        // A null start, a non-Comparable start or an end of another class counts as a valid range.
        // Only start above end is rejected, so equal values pass.
        if( start instanceof Comparable && end != null && start.getClass().isInstance( end ) && ( (Comparable)start ).compareTo( end ) > 0 ) {
            return Messages.getMsg( "prompt.upperMustBeHigher" );
        }
        return null;
    }

    /**
     * Encodes the characters of the text that have a meaning in HTML.
     * @param text the text
     * @return the encoded text
     */
    public static String encodeHTML( String text ) {
        if( text == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Same as {@link #encodeHTML(String)}.
     * @param text the text
     * @return the encoded text
     */
    public static String escapeHtml( String text ) {
        return encodeHTML( text );
    }

    /**
     * Returns an embedded font of the report. The fonts are loaded from the server once and kept
     * in the list at the index of their id.
     * @param fonts the list of the fonts loaded so far
     * @param fontID the 1-based id of the font data
     * @param screenDPI the resolution of the screen
     * @param data the report data that delivers the font
     * @return the font or null if it can't be loaded
     */
    public static Font getFont( ArrayList fonts, int fontID, int screenDPI, RenderData data ) {
        // The fetch runs under the list's lock, so two threads asking for the same font load it
        // only once.
        synchronized( fonts ) {
            // A null slot counts as not loaded, so a font that failed before is requested again.
            if( fontID < fonts.size() && fonts.get( fontID ) != null ) {
                return (Font)fonts.get( fontID );
            }
            Font font = null;
            try {
                byte[] fontData = data.getFontData( fontID );
                if( fontData != null ) {
                    font = Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( fontData ) );
                }
            } catch( Exception e ) {
                // A font that can't be created is stored as null and returned as null.
                printStackTrace( e );
            }
            // Pads the list so set() can reach the index. Example: size 2 and fontID 4 add slots
            // 2, 3 and 4. Slot 0 stays null because ids start at 1.
            while( fonts.size() <= fontID ) {
                fonts.add( null );
            }
            fonts.set( fontID, font );
            return font;
        }
    }
}
