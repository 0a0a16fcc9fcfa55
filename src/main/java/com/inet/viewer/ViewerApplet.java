/*
 * Builds a report viewer inside an applet. The constructor checks the Java version and either
 * creates the viewer by reflection or shows an error label. The browser's init call then
 * configures it from the applet parameters and opens one report view fed by a URLRenderData, and
 * destroy closes the views and stops that data source. The version check also sets the system look
 * and feel, so it runs once at construction through the field and again in init.
 */
package com.inet.viewer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A Report Viewer which is Implemented as an Applet.
 */
public class ViewerApplet extends Applet
{

    // Let's first test if Java is supported
    private final boolean javaSupported = isJavaSupported();

    /**
     * Null when the Java check failed, so every use after construction must allow for that.
     */
    private ReportViewer reportViewer;

    /**
     * Created only in configureViewer, so it is still null if init never ran or Java was not
     * supported.
     */
    private transient URLRenderData urlRenderData;

    /**
     * Creates the applet and its report viewer.
     *
     * @throws Exception if the viewer can not be created
     */
    public ViewerApplet() throws Exception
    {
        // The field initializer has already run the check before this body starts.
        if( javaSupported )
        {
            // No context is passed here, so the viewer keeps whatever context it creates for
            // itself.
            reportViewer = createViewer( null );
        }
        else
        {
            showJavaVersionError();
        }
    }

    private final ReportViewer createViewer( final ViewerContext vc ) throws Exception
    {
        try
        {
            // Loaded by name, so the Swing viewer class is not resolved until this call runs.
            ReportViewer v = (ReportViewer)Class.forName( "com.inet.viewer.SwingReportViewer" ).getDeclaredConstructor().newInstance();
            if( vc != null )
            {
                v.setViewerContext( vc );
            }
            return v;
        }
        catch( InvocationTargetException ex )
        {
            // The stack trace of the failure inside the constructor is logged before the wrapper
            // is rethrown.
            if( ex.getTargetException() != null )
            {
                ViewerUtils.printStackTrace( ex.getTargetException() );
            }
            throw ex;
        }
    }

    /**
     * Prints and shows a message that the Java version is not supported.
     */
    private final void showJavaVersionError() throws Exception
    {
        String text = "Java VM 1.4 or higher is required to run this report viewer.";
        System.out.println( text );
        super.add( new Label( text ) );
    }

    /**
     * This method is called by the browser right before it remvoes the viewer from the web page.
     */
    @Override
    public void destroy()
    {
        super.destroy();
        // Each cleanup step swallows its ViewerException so that a failure closing the views still
        // lets the data source be stopped.
        if( reportViewer != null )
        {
            try
            {
                reportViewer.closeAllReportViews();
            }
            catch( ViewerException ve )
            {
                // ignore
            }
        }
        if( urlRenderData != null )
        {
            try
            {
                urlRenderData.stop();
            }
            catch( ViewerException ve )
            {
                // ignore
            }
        }
    }

    /**
     * This method is called by the browser every time the report viewer is initialized on the web page.
     */
    @Override
    public void init()
    {

        // Repeating the check also applies the system look and feel again before any component is
        // configured.
        if( isJavaSupported() )
        {
            configureViewer();
        }
        else
        {
            // the error is already added to the applet
            // -> no work to do
        }
    }

    /**
     * Configures the Viewer based on the html-embedded init-parameters.
     */
    @SuppressWarnings("resource")
    private void configureViewer()
    {
        this.setLayout( new BorderLayout() );
        SwingLoader.initSwing( this, reportViewer );

        // Each switch below acts only on an explicit "false", ignoring case; a missing parameter
        // returns null and keeps the default.
        if( "false".equalsIgnoreCase( getParameter( "HasLoggingEnabled" ) ) )
        {
            SwingReportViewer.setLoggingStream( null );
        }

        SwingReportViewer srv = (SwingReportViewer)reportViewer;
        urlRenderData = new URLRenderData( getParameter( "ReportName" ) );
        if( ( "false".equalsIgnoreCase( getParameter( "HasToolBar" ) ) ) )
        {
            reportViewer.getToolBar().setVisible( false );
        }

        if( ( "false".equalsIgnoreCase( getParameter( "HasStatusBar" ) ) ) )
        {
            reportViewer.setHasStatusBar( false );
        }

        if( ( "false".equalsIgnoreCase( getParameter( "HasRefreshButton" ) ) ) )
        {
            // Hiding the button alone would still leave the action usable elsewhere, so the
            // matching pool action is disabled as well.
            reportViewer.getToolBar().setButtonsVisible( 6, false );
            srv.getActionPool().getViewerAction( 16 ).setEnabled( false );
        }

        if( ( "false".equalsIgnoreCase( getParameter( "HasPrintButton" ) ) ) )
        {
            reportViewer.getToolBar().setButtonsVisible( 5, false );
            srv.getActionPool().getViewerAction( 13 ).setEnabled( false );
        }

        if( ( "false".equalsIgnoreCase( getParameter( "HasTextSearchControls" ) ) ) )
        {
            reportViewer.getToolBar().setButtonsVisible( 8, false );
            srv.getActionPool().getViewerAction( 15 ).setEnabled( false );
        }

        if( ( "false".equalsIgnoreCase( getParameter( "HasZoomControl" ) ) ) )
        {
            reportViewer.getToolBar().setButtonsVisible( 3, false );

            srv.getActionPool().getViewerAction( 7 ).setEnabled( false );
            srv.getActionPool().getViewerAction( 8 ).setEnabled( false );
        }

        // "false" or "0" turns prompting off and "true" or "1" turns it on; any other value, or
        // none, keeps the render data's default.
        if( ( "false".equalsIgnoreCase( getParameter( "PromptOnRefresh" ) ) )
            || ( "0".equals( getParameter( "PromptOnRefresh" ) ) ) )
        {
            urlRenderData.setPromptOnRefresh( false );
        }
        if( ( "true".equalsIgnoreCase( getParameter( "PromptOnRefresh" ) ) )
            || ( "1".equals( getParameter( "PromptOnRefresh" ) ) ) )
        {
            urlRenderData.setPromptOnRefresh( true );
        }

        if( ( "false".equalsIgnoreCase( getParameter( "HasExportButton" ) ) ) )
        {
            reportViewer.getToolBar().setButtonsVisible( 7, false );
            srv.getActionPool().getViewerAction( 14 ).setEnabled( false );
        }

        if( ( "false".equalsIgnoreCase( getParameter( "HasGroupTree" ) ) ) )
        {
            reportViewer.setHasGroupTree( false );
        }

        // Cookie and every other setting must be on the render data before the report view is
        // added for it.
        urlRenderData.setCookie( getParameter( "Cookie" ) );
        ReportView rview = reportViewer.addNewReportView( urlRenderData );

        String strAutoRefresh = getParameter( "AutoRefresh" );
        // Both a missing value and "0" leave auto refresh unset; text that is not an integer is
        // only logged.
        if( ( strAutoRefresh != null ) && ( !( "0".equals( strAutoRefresh ) ) ) )
        {
            try
            {
                rview.setAutoRefresh( Integer.valueOf( strAutoRefresh ) );
            }
            catch( NumberFormatException e )
            {
                ViewerUtils.error( "when parsing autorefresh value: " + e.toString() );
            }
        }

        String strDefaultZoom = getParameter( "DefaultZoom" );
        if( strDefaultZoom != null )
        {
            try
            {
                // DefaultZoom is a percentage as in the zoom box, 100 is 100 %.
                rview.setZoomFactor( Float.valueOf( strDefaultZoom ).floatValue() / 100 );
            }
            catch( NumberFormatException e )
            {
                ViewerUtils.error( "when parsing defaultzoom value: " + e.toString() );
            }
        }

        // set the frame icon on all parent frames
        try
        {
            // Walks every ancestor container, so each enclosing Frame gets the icon, not just the
            // nearest one.
            Container ctn = getParent();
            while( ctn != null )
            {
                if( ctn instanceof Frame )
                {
                    ( (Frame)ctn ).setIconImage( ViewerUtils.getImageIcon( "cc_16.gif" ).getImage() );
                }
                ctn = ctn.getParent();
            }
        }
        catch( Throwable ignored )
        {
            // ignore any error while setting the icon
        }
    }

    /**
     * Test if java is supported
     *
     * @return true if isJavaSupported
     */
    boolean isJavaSupported()
    {
        try
        {
            setSystemLookAndFeel();
            // Compares the version strings as text, for example "1.8.0" is greater than "1.4"
            // because '8' follows '4', and "11" is greater because '1' follows '.'; a missing
            // property throws and yields false.
            return ( System.getProperty( "java.version" ).compareTo( "1.4" ) >= 0 );
        }
        catch( Throwable e )
        {
            return false;
        }
    }

    /**
     * Sets the system look and feel.
     */
    private void setSystemLookAndFeel()
    {
        try
        {
            // A failure here is only logged, so the check still decides on the version alone.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
            System.out.println( "problem setting System L&F" );
            ViewerUtils.printStackTrace( e );
        }
        new JPanel();
    }
}
