package com.inet.viewer;

import com.inet.viewer.widgets.MemoryBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The status bar of a report view: a message, the page "x of y", one progress panel per type of
 * progress and the memory bar.
 * <p>
 * The message is the status message (for example an error) unless an info message is set, which
 * is shown until it is cleared. The methods can be called from any thread.
 */
public class StatusBar extends JPanel implements PropertyChangeListener {

    /**
     * The progress types that get a panel: loading, search, print, export, archive save.
     */
    private static final int[] PROGRESS_TYPES = { 5, 3, 6, 1, 2 };

    /**
     * Index i belongs to PROGRESS_TYPES[i]; both arrays need the same length and order.
     */
    private static final String[] PROGRESS_ICONS = { "refresh.gif", "search.gif", "print.gif", "export.gif", "save.gif" };

    private final SwingReportView view;

    private final JLabel messageLabel = new JLabel( " " );

    private final JLabel pageLabel = new JLabel();

    private final JProgressPanel[] progressPanels = new JProgressPanel[PROGRESS_TYPES.length];

    private final MemoryBar memoryBar = new MemoryBar();

    private String statusMessage;

    private boolean statusIsError;

    private String infoMessage;

    /**
     * Creates the status bar of a report view. It shows the page of the view and the progresses
     * of the view; an export has no view, so the export panel shows every export.
     * @param view the report view
     */
    public StatusBar( SwingReportView view ) {
        super( new BorderLayout() );
        this.view = view;
        setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        messageLabel.setName( "VlblStatusMessage" );
        pageLabel.setName( "VlblPage" );
        pageLabel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );
        add( messageLabel, BorderLayout.CENTER );
        JPanel right = new JPanel( new FlowLayout( FlowLayout.RIGHT, 2, 0 ) );
        right.add( pageLabel );
        for( int i = 0; i < PROGRESS_TYPES.length; i++ ) {
            progressPanels[i] = new JProgressPanel( PROGRESS_TYPES[i] == 1 ? null : view, PROGRESS_TYPES[i], ViewerUtils.getImageIcon( PROGRESS_ICONS[i] ) );
            // The registration is static, so dispose must remove each panel again. Otherwise the
            // panels of a closed view stay listeners.
            Progress.addProgressListener( progressPanels[i] );
            right.add( progressPanels[i] );
        }
        right.add( memoryBar );
        add( right, BorderLayout.EAST );
        view.addPropertyChangeListener( this );
    }

    /**
     * Shows a status message.
     * @param message the message
     * @param isError true if the message tells of an error; it is shown in red
     */
    public void setStatusMessage( String message, boolean isError ) {
        // The fields change on the caller's thread; the label changes later on the event thread.
        statusMessage = message;
        statusIsError = isError;
        updateMessage();
    }

    /**
     * Removes the status message.
     */
    public void clearStatusMessage() {
        setStatusMessage( null, false );
    }

    /**
     * Shows an info message instead of the status message until it is cleared.
     * @param message the message
     */
    public void setInfoMessage( String message ) {
        infoMessage = message;
        updateMessage();
    }

    /**
     * Removes the info message; the status message is shown again.
     */
    public void clearInfoMessage() {
        setInfoMessage( null );
    }

    /**
     * @return the message that is shown, null if none
     */
    String getMessage() {
        return infoMessage != null ? infoMessage : statusMessage;
    }

    /**
     * @return the page text that is shown
     */
    String getPageText() {
        return pageLabel.getText();
    }

    /**
     * Shows the info or the status message on the event thread.
     */
    private void updateMessage() {
        // Both values are taken now, so a later call cannot change what this queued update shows.
        final String text = getMessage();
        // Red only for an error status message that no info message hides.
        final boolean error = infoMessage == null && statusIsError;
        runOnEventThread( new Runnable() {
            @Override
            public void run() {
                // A single space keeps the label's height; an empty text lets it collapse.
                messageLabel.setText( text == null || text.length() == 0 ? " " : text );
                messageLabel.setForeground( error ? Color.RED : UIManager.getColor( "Label.foreground" ) );
            }
        } );
    }

    /**
     * Updates the page text when the current page or the page count of the view changes.
     * @param evt the event of the view
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        String name = evt.getPropertyName();
        if( "CurrentPage".equals( name ) || "TotalPageCount".equals( name ) ) {
            int page = view.getCurrentPage();
            int total = view.getTotalPages();
            // Page 0 shows nothing. Page 3 with an unknown total shows only the page. Page 3 of 10
            // uses the "of" form.
            final String text = page < 1 ? "" : total == Integer.MAX_VALUE ? MessageFormat.format( Msg.getMsg( "statusbar.page" ), page )
                            : MessageFormat.format( Msg.getMsg( "statusbar.page_of" ), page, total );
            runOnEventThread( new Runnable() {
                @Override
                public void run() {
                    pageLabel.setText( text );
                }
            } );
        }
    }

    /**
     * Stops listening to the progresses and stops the memory bar; called when the view closes.
     */
    void dispose() {
        for( int i = 0; i < progressPanels.length; i++ ) {
            Progress.removeProgressListener( progressPanels[i] );
        }
        memoryBar.dispose();
    }

    /**
     * Runs the task now if this is the event thread, else later on the event thread.
     * @param task the task
     */
    private static void runOnEventThread( Runnable task ) {
        // On the event thread the text is set before the call returns.
        if( SwingUtilities.isEventDispatchThread() ) {
            task.run();
        } else {
            SwingUtilities.invokeLater( task );
        }
    }
}
