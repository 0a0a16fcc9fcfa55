package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.exportdlg.ExportDialog;
import com.inet.viewer.exportdlg.JExportDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * A ViewerContext that uses Swing.
 */
@PublicApi
public class SwingViewerContext implements ViewerContext
{

    private Component viewerComponent;

    /**
     * Creates a Swing Implementation of the ViewerContext Interface
     * 
     * @param swingReportViewer
     *            the report viewer this context is designated for
     */
    public SwingViewerContext( SwingReportViewer swingReportViewer )
    {
        setViewer( swingReportViewer );
    }

    /**
     * Creates a Swing Implementation of the ViewerContext Interface
     * 
     * @param parent
     *            the parent viewer component
     */
    public SwingViewerContext( Component parent )
    {
        this.viewerComponent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void showInfo()
    {
        // Only a Frame or a Dialog can own the InfoDialog; for any other window type, or null when
        // there is no SwingReportViewer, the dialog has no owner.
        Window w = SwingViewerUtils.getParentWindow( getViewer() );
        final InfoDialog dlg;
        if( w instanceof Frame )
        {
            dlg = new InfoDialog( (Frame)w );
        }
        else
        {
            dlg = new InfoDialog( w instanceof Dialog ? (Dialog)w : null );
        }
        // The dialog is created on the calling thread, but showing it is deferred to the event
        // dispatch thread.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                dlg.setVisible( true );
            }
        } );
    }

    /** {@inheritDoc} */
    @Override
    public void showError( final Throwable e, final Object viewerView )
    {
        // without a reference to the viewer no dialog can be shown
        if( viewerComponent == null )
        {
            // so we just print the error
            ViewerUtils.error( "can not show error dialog because ViewerContext does not have a "
                + "reference to the viewer! When creating a SwingViewerContext, "
                + "you should pass in the Report Viewer in the constructor!" );
            ViewerUtils.printStackTrace( e );
            return;
        }
        // if viewer not visible return
        if( !viewerComponent.isVisible() )
        {
            ViewerUtils.printStackTrace( e );
            return;
        }
        // don't show the error if it comes from a report view that is already stopped
        if( viewerView instanceof SwingReportView )
        {
            SwingReportView swingView = (SwingReportView)viewerView;
            // A stopped view means its work was cancelled, so errors arriving afterwards are
            // dropped instead of being shown to the user.
            if( swingView.getReportPane().isStopped() )
            {
                return;
            }
        }
        // showError may be called from worker threads, so the dialog is opened on the event
        // dispatch thread.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                JErrorDialog.showError( viewerComponent, e );
            }
        } );

    }

    /** {@inheritDoc} */
    @Override
    public ExportProgress export( final ReportView view )
    {
        return view.export();
    }

    /**
     * Export a report view
     * <p>
     * This method will return immediately. The progress wil be available on the returned ExportProgress object
     * 
     * @param parent
     *            the parent component for modal dialogs
     * @param renderData
     *            the render data for creating the export view
     * @param listener
     *            receive property change events
     * @return the export progress. null is returned if the export dialog was canceled
     */
    public ExportProgress export( final Component parent, RenderData renderData, PropertyChangeListener listener )
    {
        // The dialog is owned by the frame that contains the parent, or by none.
        Window w = SwingViewerUtils.getParentWindow( parent );
        // The dialog offers the formats of the report info that the report view of the parent holds.
        SwingReportView view = parent instanceof SwingReportView ? (SwingReportView)parent : null;
        JExportDialog d = new JExportDialog( w instanceof Frame ? (Frame)w : null, this, view, view != null ? view.getReportPane().getRenderState() : null, new Properties(),
                                             view != null ? view.getTotalPages() : Integer.MAX_VALUE );
        d.setVisible( true );
        // Status 200 means the user canceled the dialog, so no export is started and null is
        // returned.
        if( d.getStatus() == ExportDialog.STATUS_CANCELED )
        {
            return null;
        }

        Properties exportProperties = d.getExportProperties();
        // Assumes the dialog always sets export_fmt, because a missing value makes toLowerCase
        // throw a NullPointerException.
        String exportMode = ( (String)exportProperties.get( "export_fmt" ) ).toLowerCase();
        if( exportMode.equals( "data" ) )
        {
            // special case: data is exported as csv
            exportMode = "csv";
        }
        else if( exportMode.startsWith( "ps" ) )
        {
            // postscript subformats are exported as plain postscript
            exportMode = "ps";
        }
        // The normalized format is written back so that ExportProgress sees "csv" or "ps" rather
        // than the value from the dialog.
        exportProperties.put( "export_fmt", exportMode );
        ExportProgress ep = new ExportProgress( null, this, renderData, exportProperties );
        // The listener is registered before startProgress so that it cannot miss the first events.
        if( listener != null )
        {
            ep.addPropertyChangeListener( listener );
        }
        ep.startProgress();
        return ep;
    }

    /**
     * Export a report view
     * <p>
     * This method will return immediately. The progress wil be available on the returned ExportProgress object
     * 
     * @param parent
     *            the parent component for modal dialogs
     * @param docData
     *            the render data for creating the export view
     * @return the export progress. null is returned if the export dialog was canceled
     */
    public ExportProgress export( final Component parent, RenderData docData )
    {
        return export( parent, docData, null );
    }

    /** {@inheritDoc} */
    @Override
    public Progress print( final ReportView view )
    {
        // The arguments 1 and -1 are passed unchanged to the view's print method.
        return view.print( 1, -1, true );
    }

    /** {@inheritDoc} */
    @Override
    public void showStatusMessage( final ReportView view, final String message, boolean isError )
    {
        view.getStatusBar().setStatusMessage( message, isError );
    }

    /** {@inheritDoc} */
    @Override
    public void showUrl( String url, Properties props ) throws MalformedURLException
    {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append( url );

        // parameters are only appended if there are any
        if( props != null && props.size() > 0 )
        {
            // remove the stacktrace
            String st = (String)props.remove( "stacktrace" );
            // The first parameter is appended before the loop, so every later one gets a '&' and
            // the query never starts with '&'.
            urlBuilder.append( '?' );
            Enumeration<?> keys = props.keys();
            // Only keys that were still present when the enumeration was created are read, and the
            // stacktrace key was already removed, so none may be left.
            if( keys.hasMoreElements() )
            {
                appendParameter( urlBuilder, props, keys );
            }
            while( keys.hasMoreElements() )
            {
                urlBuilder.append( '&' );
                appendParameter( urlBuilder, props, keys );
            }
            // the stack trace is appended as the last parameter
            if( st != null )
            {
                // The stack trace goes last so that it is the part cut off when the URL exceeds
                // 2048 characters.
                urlBuilder.append( props.isEmpty() ? "stacktrace=" : "&stacktrace=" );
                try
                {
                    urlBuilder.append( URLEncoder.encode( st, "UTF-8" ) );
                }
                catch( UnsupportedEncodingException e )
                {
                    // ignore this...
                }
            }
        }
        // and finally open the url in the browser
        try
        {
            // URLs are limited to 2048 characters; longer ones are truncated and not rejected.
            if( urlBuilder.length() > 2048 )
            {
                urlBuilder.setLength( 2048 );
                // as we can have link parts like %20 we must cut links that are splitted over the border
                final int index = urlBuilder.lastIndexOf( "%" );
                // A '%' within the last two characters begins an escape sequence that was cut
                // short. For example, "...%2" at the limit is trimmed back to "...".
                if( index > urlBuilder.length() - 3 )
                {
                    // cut the link at the % sign
                    urlBuilder.setLength( index );
                }
            }
            final URI uri = new URI( urlBuilder.toString() );
            openUri( uri );
        }
        catch( final URISyntaxException e )
        {
            // URISyntaxException is rethrown as the declared MalformedURLException, keeping the
            // original as its cause.
            throw (MalformedURLException)new MalformedURLException( e.getMessage() ).initCause( e );
        }
    }

    /**
     * Append a parameter from props to urlBuilder. The parameter is specified by keys.nextElement.
     * <p>
     * <b>The parameter must exist in props</b>
     * 
     * @param urlBuilder
     *            the builder to append the parameter
     * @param props
     *            the properties that specify the parameter
     * @param keys
     *            a enumeration of properties keys
     */
    private void appendParameter( StringBuilder urlBuilder, Properties props, Enumeration<?> keys )
    {
        // Assumes every key is a String and has a value; a null value makes URLEncoder.encode
        // throw.
        String key = (String)keys.nextElement();
        String enc = null;
        try
        {
            enc = URLEncoder.encode( props.getProperty( key ), "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // ignore this...
        }
        urlBuilder.append( key );
        urlBuilder.append( '=' );
        // If UTF-8 encoding failed, the literal text "null" is appended.
        urlBuilder.append( enc );
    }

    private void openUri( URI uri )
    {
        try
        {
            // The desktop browse call is tried first, and the older method is used only when it
            // does not report success or when it throws.
            if( ViewerUtils.useDesktopMethod( "browse", uri ) )
            {
                return;
            }
        }
        catch( Throwable ignore )
        {
            // ignore
        }
        try
        {
            ViewerUtils.showDocumentOldMethod( uri );
        }
        catch( Throwable ignore )
        {
            // as a last resort we do nothing...
        }
    }

    /**
     * sets the Viewer.
     * 
     * @param viewer
     *            The viewer to set.
     */
    public void setViewer( SwingReportViewer viewer )
    {
        this.viewerComponent = viewer;
    }

    /**
     * gets the Viewer.
     * 
     * @return Returns the viewer.
     */
    public SwingReportViewer getViewer()
    {
        // Returns null when the context was built from a plain Component, so getViewer-based
        // features then work without a viewer.
        return viewerComponent instanceof SwingReportViewer ? (SwingReportViewer)viewerComponent : null;
    }

    @Override
    public boolean showPrompts( PromptData[] prompts, RenderData renderData )
    {
        SwingPromptDialog dlg = new SwingPromptDialog();
        dlg.execute( getViewer(), getViewer(), prompts, renderData );
        if( dlg.wasCanceled() )
        {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("resource")
    @Override
    public void showHelp( String key, Component comp )
    {
        // The help key becomes a URL fragment, so the help page handles the navigation on its own
        // side.
        key = "help/#/" + key;
        // search in package path "..viewer.images.."
        URL url = ViewerUtils.class.getResource( "images/save.gif" );
        try
        {
            URL baseUrl;
            if( "jar".equals( url.getProtocol() ) )
            {
                // Inside a jar, the base is the jar file's own URL, so "../" resolves to the
                // directory that holds the jar.
                baseUrl = ( (JarURLConnection)url.openConnection() ).getJarFileURL();
            }
            else
            {
                // Goes up four levels from com/inet/viewer/images to reach the classpath root.
                baseUrl = new URL( url, "../../../../" );
            }
            url = new URL( baseUrl, "../" + key );
            showUrl( url.toString(), null );
        }
        catch( IOException e )
        {
            // Passing this, which is not a SwingReportView, means the stopped-view check never
            // suppresses this error.
            showError( e, this );
        }
    }
}
