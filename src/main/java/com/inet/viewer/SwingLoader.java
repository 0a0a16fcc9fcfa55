/*
 * Wraps the report viewer component in a RootPanel and adds that to the applet.
 */
package com.inet.viewer;

import java.awt.Component;

public class SwingLoader
{
    static void initSwing( ViewerApplet applet, ReportViewer rv )
    {
        RootPanel root = new RootPanel();
        root.getContentPane().add( (Component)rv );
        applet.add( root );
    }
}
