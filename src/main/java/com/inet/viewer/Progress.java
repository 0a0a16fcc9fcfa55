package com.inet.viewer;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A task of the viewer that runs in its own thread and tells its listeners how far it is. When a
 * progress starts, the listeners added with {@link #addProgressListener(PropertyChangeListener)}
 * get a "LastRunning" event with the progress as new value; the progress panels of the status bar
 * show it from then on.
 * <p>
 * Status: 0 not started, 1 running, 2 completed, 3 canceled, 4 error, 5 idle.<br>
 * Type: 0 archive load, 1 export, 2 archive save, 3 search, 4 painting, 5 loading, 6 print.
 */
public abstract class Progress implements Runnable {

    /**
     * Static and shared by all progresses: its listeners hear about every progress that starts, of
     * any view.
     */
    private static final PropertyChangeSupport STARTED = new PropertyChangeSupport( Progress.class );

    private final PropertyChangeSupport listeners = new PropertyChangeSupport( this );

    /**
     * The component for dialogs.
     */
    protected final Component parent;

    /**
     * The context that shows errors, can be null.
     */
    protected final ViewerContext context;

    private final ReportView view;

    private final int type;

    private int status;

    private String errorMessage;

    private boolean indeterminate;

    private int totalProgress;

    private int progress;

    /**
     * The thread that runs this progress, set by {@link #startProgress()}.
     */
    protected Thread currentThread;

    /**
     * Creates a progress that belongs to no report view.
     * @param parent the component for dialogs
     * @param context the context for errors
     * @param type the type of the progress
     */
    public Progress( Component parent, ViewerContext context, int type ) {
        this.parent = parent;
        this.context = context;
        this.view = null;
        this.type = type;
    }

    /**
     * Creates a progress of a report view.
     * @param view the report view
     * @param type the type of the progress
     */
    public Progress( ReportView view, int type ) {
        // A view that is not a Component gives no parent for dialogs.
        this.parent = view instanceof Component ? (Component)view : null;
        // Null if the view has no viewer; errors are then not shown through a context.
        this.context = view != null && view.getReportViewer() != null ? view.getReportViewer().getViewerContext() : null;
        this.view = view;
        this.type = type;
    }

    /**
     * Cancels the progress.
     */
    public abstract void cancel();

    /**
     * @return the name of the progress, also the name of its thread
     */
    public abstract String getName();

    /**
     * Tells the progress listeners, then starts the progress in a new thread, so they see all its
     * changes.
     */
    public void startProgress() {
        // The status is set before the event and the thread start, so listeners already see it
        // running and miss no change.
        setStatus( 1 );
        STARTED.firePropertyChange( "LastRunning", null, this );
        currentThread = new Thread( this, getName() );
        // A daemon thread, so a running progress does not keep the JVM alive at exit.
        currentThread.setDaemon( true );
        currentThread.start();
    }

    /**
     * Adds a listener that is told about each progress that starts.
     * @param listener the listener
     */
    public static void addProgressListener( PropertyChangeListener listener ) {
        STARTED.addPropertyChangeListener( listener );
    }

    /**
     * Removes a listener added with {@link #addProgressListener(PropertyChangeListener)}.
     * @param listener the listener
     */
    public static void removeProgressListener( PropertyChangeListener listener ) {
        STARTED.removePropertyChangeListener( listener );
    }

    /**
     * @param status the new status
     */
    public void setStatus( int status ) {
        int old = this.status;
        this.status = status;
        // PropertyChangeSupport fires only when old and new differ, so setting the same status
        // again tells no listener.
        listeners.firePropertyChange( "Status", old, status );
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return true if the progress is completed, canceled or failed
     */
    public boolean isFinished() {
        // Not started (0), running (1) and idle (5) count as not finished, so an idle
        // PainterWorker is not finished.
        return status == 2 || status == 3 || status == 4;
    }

    /**
     * @param errorMessage the message of the error that ended the progress
     */
    public void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the message of the error that ended the progress
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param indeterminate true if the progress can't tell how far it is
     */
    public void setIndeterminate( boolean indeterminate ) {
        boolean old = this.indeterminate;
        this.indeterminate = indeterminate;
        listeners.firePropertyChange( "Indeterminate", old, indeterminate );
    }

    /**
     * @return true if the progress can't tell how far it is
     */
    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * @param totalProgress the value at which the progress is done
     */
    public void setTotalProgress( int totalProgress ) {
        int old = this.totalProgress;
        this.totalProgress = totalProgress;
        listeners.firePropertyChange( "TotalProgress", old, totalProgress );
    }

    /**
     * @return the value at which the progress is done
     */
    public int getTotalProgress() {
        return totalProgress;
    }

    /**
     * @param progress how far the progress is
     */
    public void setProgress( int progress ) {
        int old = this.progress;
        this.progress = progress;
        listeners.firePropertyChange( "Progress", old, progress );
    }

    /**
     * @return how far the progress is
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the report view, null for a progress that belongs to no view
     */
    public ReportView getReportView() {
        return view;
    }

    /**
     * @param listener a listener for the changes of status and progress
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        listeners.addPropertyChangeListener( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        listeners.removePropertyChangeListener( listener );
    }
}
