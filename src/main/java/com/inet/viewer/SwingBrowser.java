/*
 * Opens a URL in an external browser and builds its query string from properties. showUrl writes
 * each property as key=value with the value URL-encoded in UTF-8, and moves any stacktrace entry
 * to the end. showDocument then tries the JDIC desktop class, then java.awt.Desktop, then a
 * command for the detected OS, and finally an internal HTMLViewer. The OS is detected once in a
 * static block. The found Unix browser name and the HTMLViewer are kept per instance and reused.
 */
package com.inet.viewer;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

public class SwingBrowser implements Browser {

    private HTMLViewer viewer;
    private String browser;

    /**
     * os stays 0 for any system that is neither Windows nor Mac, which selects the search for a
     * Unix browser in showDocument.
     */
    private static final int WINDOWS = 1, MAC = 2;
    private static int os;

    static {
        try
        {
            // A missing os.name or any other failure leaves os at 0 and is only logged.
            String osName = System.getProperty( "os.name" );
            if( osName.indexOf( "Win" ) != -1 )
            {
                os = WINDOWS;
            }
            else if( osName.indexOf( "Mac" ) != -1 )
            {
                os = MAC;
            }
        }
        catch( Throwable t )
        {
            ViewerUtils.printStackTrace( t);
        }
    }

    public void showUrl(String base, Properties p) throws MalformedURLException {
        StringBuffer sb = new StringBuffer();
        sb.append(base);
        if (p != null && p.size() > 0) {
            // Taking it out first keeps it out of the key loop, so it is always written last in
            // the query.
            String stacktrace = (String)p.remove("stacktrace");

            sb.append('?');
            Enumeration keys = p.keys();
            // The first pair is written before the loop so '&' only goes between pairs; the
            // stacktrace may have been the only key.
            if (keys.hasMoreElements()) {
                append(sb, p, keys);
            }
            while (keys.hasMoreElements()) {
                sb.append('&');
                append(sb, p, keys);
            }
            if (stacktrace != null) {
                sb.append(p.isEmpty() ? "stacktrace=" : "&stacktrace=");
                try
                {
                    sb.append(URLEncoder.encode(stacktrace, "UTF-8"));
                }
                catch( UnsupportedEncodingException e )
                {
                    // do nothing
                }
            }
        }
        showDocument( new URL(sb.toString()) );
    }

    /**
     * Takes exactly one key from the caller's enumeration, so each call moves the caller's loop
     * forward.
     */
    private void append(StringBuffer sb, Properties p, Enumeration keys) {
        String key = (String)keys.nextElement();
        String value = null;
        try {
            value = URLEncoder.encode(p.getProperty(key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        sb.append(key);
        sb.append('=');
        sb.append(value);
    }

    /**
     * Each step returns as soon as it has handed the URL on; any Throwable in a step only moves on
     * to the next step.
     */
    private void showDocument( URL url )
    {
        // try jdic
        try
        {
            // Reflection keeps the JDIC library optional: if its class is absent, the lookup fails
            // and is ignored.
            Class
            .forName( "org.jdesktop.jdic.desktop.Desktop" )
            .getMethod( "browse", new Class[]{ URL.class } )
                    .invoke( null, new Object[]{ url } );
            return;
        }
        catch( Throwable t )
        {
            // do nothing
        }

        // try java...
        try
        {
            // java.awt.Desktop is also reached by reflection, so nothing here links directly to
            // that class; its browse method takes a URI, hence the conversion.
            Class c = Class.forName( "java.awt.Desktop" );
            Object desktop = c.getMethod( "getDesktop", new Class[ 0 ] ).invoke( null, new Object[ 0 ] );
            c
            .getMethod( "browse", new Class[]{ URI.class } )
                    .invoke( desktop, new Object[]{ new URI( url.toString()) } );
            return;
        }
        catch( Throwable t )
        {
            // do nothing
        }

        // without jdic...
        switch( os )
        {
            case WINDOWS :
                {
                    try
                    {
                        String urlString =  url.toString();
                        // The URL passed to rundll32 is cut to at most 2024 characters.
                        if (urlString.length() > 2024) {
                            urlString = urlString.substring(0, 2024);
                        }
                        Runtime.getRuntime().exec( "rundll32 url.dll,FileProtocolHandler " + urlString);
                        return;
                    }
                    catch( Throwable t1 )
                    {
                        ViewerUtils.printStackTrace( t1);
                    }
                }
            // If the Windows or Mac step fails, control leaves the switch and reaches the internal
            // HTMLViewer.
            break;
            case MAC :
                {
                    try
                    {
                        Class.forName( "com.apple.eio.FileManager" )
                        .getDeclaredMethod( "openURL", new Class[]{ String.class } )
                        .invoke( null, new Object[]{ url.toString() } );
                        return;
                    }
                    catch( Throwable t1 )
                    {
                        ViewerUtils.printStackTrace( t1);
                    }
                }
            break;
            default :
                {
                    try
                    {
                        String[] browsers = {"firefox","opera", "konqueror","epiphany","mozilla","netscape" };
                        // The search stops at the first name for which `which` exits with 0, and a
                        // browser found on an earlier call skips the search entirely.
                        for (int count = 0; count < browsers.length && browser == null; count++) {
                            int result = Runtime.getRuntime().exec( new String[] {"which",browsers[count]}).waitFor();
                            if (result == 0) {
                                browser = browsers[count];
                            }
                        }
                        // If no listed browser is installed, the switch is left and the internal
                        // viewer is used.
                        if (browser == null) break;
                        Runtime.getRuntime().exec( new String[] {browser,url.toString()});
                        return;
                    }
                    catch (Throwable t) {
                        ViewerUtils.printStackTrace( t);
                    }
                }
            break;
        }

        // As a last resort the internal viewer is used; it is created on first need and reused on
        // later calls.
        if (viewer == null) {
            viewer = new HTMLViewer();
        }
        viewer.showURL( url );
    }

}
