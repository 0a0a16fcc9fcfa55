package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.inet.viewer.i18n.Messages;

/**
 * The navigation view of a report view: a panel beside the report with a tab for the group tree
 * ({@link SwingGroupView}) and a tab for the text search ({@link SwingSearchView}). A tab is found
 * by the name of its component. The view hides itself while it has no tab.
 */
public class SwingNavigationView extends JPanel {

    private final SwingReportView reportView;

    private final JTabbedPane tabs = new JTabbedPane();

    private final SwingGroupView groupView;

    /**
     * Set at once, while the tab changes later on the event thread, so the getter can be ahead of
     * the tabs.
     */
    private boolean groupTreeVisible;

    /**
     * Creates the navigation view of a report view; it has no tab yet and is hidden.
     * @param view the report view
     */
    public SwingNavigationView( SwingReportView view ) {
        super( new BorderLayout() );
        this.reportView = view;
        // Created once and reused, so hiding and showing the tab keeps its loaded tree.
        groupView = new SwingGroupView( this );
        add( tabs, BorderLayout.CENTER );
        // Hidden until the first tab is added.
        setVisible( false );
    }

    /**
     * @return the report view this navigation view belongs to
     */
    public SwingReportView getReportView() {
        return reportView;
    }

    /**
     * Returns the index of the tab whose component has the given name.
     * @param name the name, for example {@link SearchView#TAB_SEARCH}
     * @return the index or -1 if there is no such tab
     */
    public int getNavigationTabIndex( String name ) {
        for( int i = 0; i < tabs.getTabCount(); i++ ) {
            // A null name matches no tab.
            if( name != null && name.equals( tabs.getComponentAt( i ).getName() ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param index the index of the tab
     * @return the component of the tab
     */
    public Component getNavigationTab( int index ) {
        return tabs.getComponentAt( index );
    }

    /**
     * @return the number of tabs
     */
    public int getNavigationTabsCount() {
        return tabs.getTabCount();
    }

    /**
     * Removes a tab; the view hides itself when no tab is left.
     * @param index the index of the tab
     */
    public void removeNavigationTab( int index ) {
        tabs.removeTabAt( index );
        setVisible( tabs.getTabCount() > 0 );
    }

    /**
     * Shows an error in the report view.
     * @param t the error
     */
    public void showError( Throwable t ) {
        reportView.showError( t );
    }

    /**
     * Shows the search tab: creates it if it is missing, gives it the report to search and
     * selects it.
     */
    public void showSearchView() {
        int index = getNavigationTabIndex( SearchView.TAB_SEARCH );
        if( index == -1 ) {
            SwingSearchView searchView = new SwingSearchView( this );
            // the close button of the search view finds its tab by this name
            searchView.setName( SearchView.TAB_SEARCH );
            tabs.addTab( Messages.getMsg( "search.search" ), searchView );
            // A new search tab goes last; the group tree tab is inserted at 0, so it stays first.
            index = tabs.getTabCount() - 1;
        }
        ( (SwingSearchView)tabs.getComponentAt( index ) ).init( reportView.getReportData() );
        tabs.setSelectedIndex( index );
        setVisible( true );
    }

    /**
     * Shows or hides the group tree tab. The tab changes on the event thread; the view shows
     * itself while it has a tab.
     * @param visible true to show the group tree
     */
    public void setGroupTreeVisible( final boolean visible ) {
        groupTreeVisible = visible;
        Runnable update = new Runnable() {
            @Override
            public void run() {
                int index = getNavigationTabIndex( SwingGroupView.TAB_GROUPTREE );
                if( visible && index == -1 ) {
                    tabs.insertTab( Messages.getMsg( "grouptree.title" ), null, groupView, null, 0 );
                } else if( !visible && index != -1 ) {
                    tabs.removeTabAt( index );
                }
                setVisible( tabs.getTabCount() > 0 );
            }
        };
        // On the event thread the tab changes before the call returns.
        if( SwingUtilities.isEventDispatchThread() ) {
            update.run();
        } else {
            SwingUtilities.invokeLater( update );
        }
    }

    /**
     * @return true if the group tree tab is shown
     */
    public boolean isGroupTreeVisible() {
        return groupTreeVisible;
    }

    /**
     * Loads the group tree of the report again, in a thread of its own.
     * @param data the report
     */
    public void reloadGroupTree( RenderData data ) {
        groupView.init( data );
    }
}
