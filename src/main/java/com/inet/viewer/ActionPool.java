package com.inet.viewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Creates and holds the actions of a viewer by id and lets them act on the current report view.
 * When the current view changes, or the view tells of a change of its state, every action updates
 * its enabled state.
 * <p>
 * Ids: 0 hand, 1 text selection, 2 snapshot (the mouse modes); 3 first, 4 previous, 5 next, 6 last
 * page; 7 zoom in, 8 zoom out; 9 single page, 10 double page, 11 continuous, 12 double continuous
 * (the view modes); 13 print, 14 export, 15 search, 16 refresh, 17 info, 18 open archive, 19 save
 * archive, 20 help.
 * <p>
 * The group of an action is its index in the tool bar ({@link ToolBar#setButtonsVisible(int, boolean)}):
 * 0 navigation, 1 mouse modes, 2 view modes, 3 zoom, 4 archives, 5 print, 6 refresh, 7 export,
 * 8 search, 9 info and help.
 */
public class ActionPool implements PropertyChangeListener {

    /**
     * The number of actions in the pool.
     */
    static final int ACTION_COUNT = 21;

    /**
     * The view modes of the actions 9 to 12, as ReportScrollPane knows them.
     */
    static final int[] VIEW_MODES = { 1, 2, 4, 8 };

    /**
     * Indexed by action id; every slot from 0 to 20 is filled in the constructor, so
     * getViewerAction fails with an exception for any other id.
     */
    private final ViewerAction[] actions = new ViewerAction[ACTION_COUNT];

    private ReportView currentView;

    /**
     * Creates all actions of the viewer.
     * @param viewer the viewer
     */
    ActionPool( ReportViewer viewer ) {
        // The arguments after the icon are id, tool bar group and order in the group. The id must
        // equal the array index, because PoolAction picks its behaviour by the id.
        actions[0] = new PoolAction( viewer, "actions.hand", "hand.gif", 0, 1, 0, this );
        actions[1] = new PoolAction( viewer, "actions.select_text", "text.gif", 1, 1, 1, this );
        actions[2] = new PoolAction( viewer, "actions.snapshot", "snapshot.gif", 2, 1, 2, this );
        actions[3] = new NavigationAction( viewer, "actions.first_page", "first.gif", 3, 0, 0, this );
        actions[4] = new NavigationAction( viewer, "actions.previous_page", "previous.gif", 4, 0, 1, this );
        actions[5] = new NavigationAction( viewer, "actions.next_page", "next.gif", 5, 0, 3, this );
        actions[6] = new NavigationAction( viewer, "actions.last_page", "last.gif", 6, 0, 4, this );
        actions[7] = new PoolAction( viewer, "actions.zoom_in", "zoomin.gif", 7, 3, 1, this );
        actions[8] = new PoolAction( viewer, "actions.zoom_out", "zoomout.gif", 8, 3, 0, this );
        actions[9] = new PoolAction( viewer, "actions.single_page", "singlepage.gif", 9, 2, 0, this );
        actions[10] = new PoolAction( viewer, "actions.double_page", "doublepage.gif", 10, 2, 1, this );
        actions[11] = new PoolAction( viewer, "actions.continuous", "continuous.gif", 11, 2, 2, this );
        actions[12] = new PoolAction( viewer, "actions.double_continuous", "doublecontinuous.gif", 12, 2, 3, this );
        actions[13] = new PoolAction( viewer, "actions.print", "print.gif", 13, 5, 0, this );
        actions[14] = new PoolAction( viewer, "actions.export", "export.gif", 14, 7, 0, this );
        actions[15] = new PoolAction( viewer, "actions.search", "search.gif", 15, 8, 0, this );
        actions[16] = new PoolAction( viewer, "actions.refresh", "refresh.gif", 16, 6, 0, this );
        actions[17] = new InfoAction( viewer, "actions.info", "info.gif", 17, 9, 0, this );
        actions[18] = new JRALoadAction( viewer, "actions.open_jra", "open.gif", 18, this );
        actions[19] = new JRASaveAction( viewer, "actions.save_jra", "save.gif", 19, this );
        actions[20] = new PoolAction( viewer, "actions.help", "help.gif", 20, 9, 1, this );
        // Must run after every slot is filled, since it loops over all actions. It gives each
        // action its first enabled state with no view.
        setReportView( null );
    }

    /**
     * @param id the id of the action
     * @return the action with the id
     */
    public ViewerAction getViewerAction( int id ) {
        return actions[id];
    }

    /**
     * Makes the view the one all actions act on, and updates the actions.
     * @param view the current report view, null if there is none
     */
    void setReportView( ReportView view ) {
        // Stops the previous view from reaching the pool, so only the current view's events update
        // the actions.
        if( currentView != null ) {
            currentView.removePropertyChangeListener( this );
        }
        currentView = view;
        if( view != null ) {
            view.addPropertyChangeListener( this );
        }
        // The view is handed to the actions before updating, because their updateEnabledStatus
        // reads currentReportView.
        for( int i = 0; i < actions.length; i++ ) {
            actions[i].currentReportView = view;
        }
        updateEnabledStatus();
    }

    /**
     * Updates the enabled state of all actions from the current view.
     */
    void updateEnabledStatus() {
        for( int i = 0; i < actions.length; i++ ) {
            actions[i].updateEnabledStatus();
        }
    }

    /**
     * Updates the actions when the current view changes its state. The view fires from worker
     * threads too; the actions are updated on the event thread.
     * @param evt the event of the view
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Events from any view other than the current one are dropped, such as one fired while the
        // view was being replaced.
        if( evt.getSource() != currentView ) {
            return;
        }
        if( SwingUtilities.isEventDispatchThread() ) {
            updateEnabledStatus();
        } else {
            // Enabled and selected state of Swing actions is changed only on the event thread, so
            // calls from worker threads are queued there.
            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    updateEnabledStatus();
                }
            } );
        }
    }

    /**
     * The actions of the pool that have no class of their own: mouse modes, zoom, view modes,
     * print, export, search, refresh and help.
     */
    static class PoolAction extends ViewerAction {

        /**
         * Creates an action of the pool.
         * @param viewer the viewer
         * @param msgKey the key of the text
         * @param iconName the icon
         * @param id the id of the action
         * @param group the tool bar group
         * @param order the order in the group
         * @param pool the pool
         */
        PoolAction( ReportViewer viewer, String msgKey, String iconName, int id, int group, int order, ActionPool pool ) {
            super( viewer, msgKey, iconName, id, group, order, pool );
        }

        /**
         * Does the work of the action on the current report view.
         * @param e the event
         */
        @Override
        public void actionPerformed( ActionEvent e ) {
            int id = getActionID();
            // Help needs no view, so it is handled before the null view check.
            if( id == 20 ) {
                viewer.getViewerContext().showHelp( "", (Component)viewer );
                return;
            }
            SwingReportView view = (SwingReportView)currentReportView;
            if( view == null ) {
                return;
            }
            switch( id ) {
                case 0:
                case 1:
                case 2:
                    // The view counts mouse modes from 1: id 0 sets mode 1 and id 2 sets mode 3.
                    view.setMouseMode( id + 1 );
                    break;
                case 7:
                case 8:
                    view.getReportPane().stepZoom( id == 7 );
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    // Ids 9 to 12 map to VIEW_MODES index 0 to 3; for example id 11 sets view mode
                    // 4.
                    view.setViewMode( VIEW_MODES[id - 9] );
                    break;
                case 13:
                    viewer.getViewerContext().print( view );
                    break;
                case 14:
                    viewer.getViewerContext().export( view );
                    break;
                case 15:
                    view.getSwingNavigationView().showSearchView();
                    break;
                case 16:
                    view.refresh();
                    break;
                default:
                    break;
            }
            // Refreshes all actions at once so the selected marks of the mouse and view modes
            // follow the change without waiting for an event of the view.
            actionPool.updateEnabledStatus();
        }

        /**
         * Activates the action when there is a view it can act on, and marks the mouse mode and
         * view mode of the view as selected.
         */
        @Override
        void updateEnabledStatus() {
            int id = getActionID();
            // Help is always active, even without a view.
            if( id == 20 ) {
                setActive( true );
                return;
            }
            SwingReportView view = (SwingReportView)currentReportView;
            if( view == null ) {
                setActive( false );
                return;
            }
            switch( id ) {
                case 0:
                case 1:
                case 2:
                    // Exactly one of the three mouse mode actions is selected: the one whose id +
                    // 1 equals the view's mode.
                    putValue( Action.SELECTED_KEY, Boolean.valueOf( view.getMouseMode() == id + 1 ) );
                    setActive( true );
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    putValue( Action.SELECTED_KEY, Boolean.valueOf( view.getViewMode() == VIEW_MODES[id - 9] ) );
                    setActive( true );
                    break;
                case 13:
                    // Print and export need the feature enabled and a loading status above 0.
                    setActive( view.isPrintEnabled() && view.getLoadingStatus() > 0 );
                    break;
                case 14:
                    setActive( view.isExportEnabled() && view.getLoadingStatus() > 0 );
                    break;
                // Zoom, search and refresh are active whenever there is a view.
                default:
                    setActive( true );
                    break;
            }
        }
    }
}
