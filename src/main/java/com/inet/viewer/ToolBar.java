package com.inet.viewer;

import com.inet.viewer.widgets.DropDownButton;
import com.inet.viewer.widgets.PageInputBox;
import com.inet.viewer.widgets.ZoomBox;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The tool bar of the viewer: the buttons of the actions of the {@link ActionPool}, the page input
 * box and the zoom box, in groups that the host can hide one by one. A group's index is the group
 * of its actions (see {@link ActionPool}): 0 navigation, 1 mouse modes, 2 view modes, 3 zoom,
 * 4 archives, 5 print, 6 refresh, 7 export, 8 search, 9 info and help.
 */
public class ToolBar extends JToolBar implements PropertyChangeListener {

    /**
     * The number of button groups.
     */
    static final int GROUP_COUNT = 10;

    /**
     * The order of the groups from left to right.
     */
    private static final int[] GROUP_ORDER = { 4, 5, 7, 0, 3, 2, 1, 8, 6, 9 };

    private final JPanel[] groups = new JPanel[GROUP_COUNT];

    private final ActionPool actionPool;

    private final PageInputBox pageInputBox;

    private final ZoomBox zoomBox = new ZoomBox();

    private final DropDownButton viewModeButton;

    private ReportView view;

    /**
     * Creates the tool bar with a button for each action of the pool.
     * @param viewer the viewer
     * @param actionPool the actions
     */
    ToolBar( ReportViewer viewer, ActionPool actionPool ) {
        this.actionPool = actionPool;
        setFloatable( false );
        setRollover( true );
        pageInputBox = new PageInputBox( viewer );
        for( int i = 0; i < GROUP_COUNT; i++ ) {
            groups[i] = new JPanel( new FlowLayout( FlowLayout.LEFT, 1, 0 ) );
            groups[i].setOpaque( false );
        }
        ButtonGroup mouseModes = new ButtonGroup();
        List<Action> viewModes = new ArrayList<Action>();
        // Every pool action goes to the group its getGroup() names, which must lie in 0 to
        // GROUP_COUNT - 1.
        for( int id = 0; id < ActionPool.ACTION_COUNT; id++ ) {
            ViewerAction action = actionPool.getViewerAction( id );
            // Mouse modes are toggle buttons in one ButtonGroup, so at most one is selected at a
            // time.
            if( action.getGroup() == 1 ) {
                JToggleButton button = new JToggleButton( action );
                button.setText( null );
                button.setFocusable( false );
                button.setMargin( new Insets( 1, 1, 1, 1 ) );
                mouseModes.add( button );
                groups[1].add( button );
            } else if( action.getGroup() == 2 ) {
                viewModes.add( action );
            } else {
                // The order is capped by the number of buttons already in the group, so a larger
                // order appends. With 2 buttons, order 5 goes to index 2.
                groups[action.getGroup()].add( SwingViewerUtils.createToolBarButton( action ), Math.min( action.getOrder(), groups[action.getGroup()].getComponentCount() ) );
            }
        }
        // Container.add throws IllegalArgumentException for an index beyond the component count.
        // Group 0 must hold at least 2 buttons here, and group 3 at least 1 for the zoom box
        // below.
        groups[0].add( pageInputBox, 2 );
        groups[3].add( zoomBox, 1 );
        viewModeButton = new DropDownButton( viewModes, null );
        viewModeButton.setOnlyIcons( true );
        groups[2].add( viewModeButton );
        // A separator sits before every group but the first. setButtonsVisible relies on it being
        // the component just before its group.
        for( int i = 0; i < GROUP_ORDER.length; i++ ) {
            if( i > 0 ) {
                addSeparator();
            }
            add( groups[GROUP_ORDER[i]] );
        }
        // Starts with the page input box and the zoom box disabled.
        setReportView( null );
    }

    /**
     * Shows or hides a group of buttons.
     * @param index the index of the group: 0 navigation, 1 mouse modes, 2 view modes, 3 zoom,
     *            4 archives, 5 print, 6 refresh, 7 export, 8 search, 9 info and help
     * @param visible false to hide the group
     */
    public void setButtonsVisible( int index, boolean visible ) {
        groups[index].setVisible( visible );
        // the separator before the group goes with it
        int pos = getComponentIndex( groups[index] );
        if( pos > 0 ) {
            getComponent( pos - 1 ).setVisible( visible );
        }
        revalidate();
    }

    /**
     * @param index the index of the group
     * @return true if the group is shown
     */
    public boolean isButtonsVisible( int index ) {
        return groups[index].isVisible();
    }

    /**
     * Makes the page input box and the zoom box show the view.
     * @param view the current report view, null if there is none
     */
    void setReportView( ReportView view ) {
        // Both listeners leave the old view, so it can no longer update the boxes.
        if( this.view != null ) {
            this.view.removePropertyChangeListener( this );
            this.view.removePropertyChangeListener( zoomBox );
        }
        this.view = view;
        zoomBox.setReportView( view );
        if( view != null ) {
            view.addPropertyChangeListener( this );
            view.addPropertyChangeListener( zoomBox );
        }
        updateState();
    }

    /**
     * Updates the page input box, the zoom box and the view mode button from the view.
     */
    private void updateState() {
        ReportView v = view;
        // Only a SwingReportView with a loading status above 0 counts as loaded.
        boolean loaded = v instanceof SwingReportView && ( (SwingReportView)v ).getLoadingStatus() > 0;
        if( loaded ) {
            pageInputBox.setCurrentPageNumber( v.getCurrentPage() );
            pageInputBox.setTotalPageCount( v.getTotalPages() );
        }
        // setEnabled is called only when the state changes.
        if( pageInputBox.isEnabled() != loaded ) {
            pageInputBox.setEnabled( loaded );
        }
        if( zoomBox.isEnabled() != ( v != null ) ) {
            zoomBox.setEnabled( v != null );
        }
        if( v instanceof SwingReportView ) {
            int mode = ( (SwingReportView)v ).getViewMode();
            // The action of VIEW_MODES[i] is taken to be pool action 9 + i, so index 2 gives
            // action 11. A mode that is not in the table leaves the button as it is.
            for( int i = 0; i < ActionPool.VIEW_MODES.length; i++ ) {
                if( ActionPool.VIEW_MODES[i] == mode ) {
                    viewModeButton.setCurrentAction( actionPool.getViewerAction( 9 + i ) );
                }
            }
        }
    }

    /**
     * Updates the page input box and the view mode button when the view changes its state.
     * @param evt the event of the view
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Events of a replaced view are dropped. The zoom box listens to zoom changes itself.
        if( evt.getSource() != view || "ZoomFactor".equals( evt.getPropertyName() ) ) {
            return;
        }
        // The boxes and the button are Swing components and are updated only on the event dispatch
        // thread.
        if( SwingUtilities.isEventDispatchThread() ) {
            updateState();
        } else {
            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    updateState();
                }
            } );
        }
    }
}
