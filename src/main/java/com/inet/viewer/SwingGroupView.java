package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The group tree tab of the navigation view: shows the groups of the report as a tree of
 * {@link GroupTreeNode}s. A click on a group scrolls the report to the group and marks it; a click
 * on the root goes to the top of the report. {@link GroupTreeNodeRenderer} loads the tree images
 * relative to this class.
 */
public class SwingGroupView extends JPanel {

    /**
     * The name of the group tree tab in the navigation view.
     */
    static final String TAB_GROUPTREE = "grouptree";

    private final SwingNavigationView navigationView;

    /**
     * A model with a null root shows an empty tree until init has loaded one.
     */
    private final JTree tree = new JTree( new DefaultTreeModel( null ) );

    private final GroupTreeNodeRenderer renderer = new GroupTreeNodeRenderer();

    /**
     * The row that was clicked last; the renderer frames its icon while another row is selected.
     */
    private int clickedRow = -1;

    /**
     * Creates the group tree tab; it is empty until {@link #init(RenderData)} loaded the tree.
     * @param navigationView the navigation view
     */
    SwingGroupView( SwingNavigationView navigationView ) {
        super( new BorderLayout() );
        this.navigationView = navigationView;
        setName( TAB_GROUPTREE );
        tree.setCellRenderer( renderer );
        // The renderer listens on this panel, not on the tree, so setClickedRow reaches it.
        addPropertyChangeListener( "ClickedRow", renderer );
        tree.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
                // A click beside the rows hits no path.
                if( path == null ) {
                    return;
                }
                // Other nodes carry the GroupTreeNode made by GroupTreeLoader; the cast below
                // needs it to be a ScrollTarget.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                // the root stands for the whole report
                ScrollTarget target = node.isRoot() ? ScrollTarget.TOP : (ScrollTarget)node.getUserObject();
                SwingGroupView.this.navigationView.getReportView().getReportPane().setScrollTarget( target );
                setClickedRow( tree.getRowForPath( path ) );
            }
        } );
        add( new JScrollPane( tree ), BorderLayout.CENTER );
    }

    /**
     * Loads the group tree of the report in a thread of its own and shows it.
     * @param data the report
     */
    void init( final RenderData data ) {
        // Decoding runs off the event thread; only the model swap goes back to it.
        Thread loader = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    final DefaultMutableTreeNode root = new GroupTreeLoader().loadTree( data.getGroupTree() );
                    SwingUtilities.invokeLater( new Runnable() {
                        @Override
                        public void run() {
                            tree.setModel( new DefaultTreeModel( root ) );
                            // The row clicked in the old tree means nothing in the new one.
                            setClickedRow( -1 );
                        }
                    } );
                } catch( Throwable t ) {
                    // Called on the loader thread, not the event thread.
                    navigationView.showError( t );
                }
            }
        }, "GroupTree" );
        // A daemon, so an unfinished load does not keep the JVM running.
        loader.setDaemon( true );
        loader.start();
    }

    /**
     * Sets the row that was clicked last and tells the renderer.
     * @param row the row, -1 for none
     */
    private void setClickedRow( int row ) {
        int old = clickedRow;
        clickedRow = row;
        // firePropertyChange sends nothing when old and new are equal; the repaint still happens.
        firePropertyChange( "ClickedRow", old, row );
        tree.repaint();
    }

    /**
     * Decodes the group tree that {@link RenderData#getGroupTree()} returns. The data has the
     * framing of every report data stream (see {@link Loader}); each node of the tree is one token
     * 60, in the order of a depth-first walk, a node before its children. The payload of token 60:
     * <ul>
     * <li>the level ({@link #readInt()}): 0 for the root, which stands for the whole report and
     * carries the report title, 1 for a group at the top, 2 for its subgroups, and so on; the parent
     * of a node is the nearest node before it with a level one lower,</li>
     * <li>the name ({@link #readString()}),</li>
     * <li>the first page of the group ({@link #readInt()}, 1-based) and the start of the group on it
     * ({@link #readTwip()}, twips from the top edge of the page),</li>
     * <li>the last page of the group ({@link #readInt()}) and the end of the group on it
     * ({@link #readTwip()}),</li>
     * <li>the request type ({@link #readInt()}): 0 for a group, 3 for a magnifier node.</li>
     * </ul>
     * Tokens 0, 1 (error) and 80 are handled by {@link Loader}; others are skipped.
     */
    static class GroupTreeLoader extends Loader {

        /**
         * The last node read on each level.
         */
        private final ArrayList path = new ArrayList();

        private DefaultMutableTreeNode root;

        /**
         * Decodes a group tree.
         * @param groupTree the data, null if the report has no group tree
         * @return the root of the tree, null if there is none
         */
        DefaultMutableTreeNode loadTree( byte[] groupTree ) {
            // With null data no token is read, and the root stays null.
            if( groupTree != null ) {
                data = groupTree;
                readTokens();
            }
            return root;
        }

        @Override
        protected boolean load( int token ) {
            if( token != 60 ) {
                return super.load( token );
            }
            // Read in the order of the token layout; reordering misreads every later field.
            int level = readInt();
            String name = readString();
            int startPage = readInt();
            int startY = readTwip();
            int endPage = readInt();
            int endY = readTwip();
            int requestType = readInt();
            DefaultMutableTreeNode node = new DefaultMutableTreeNode( new GroupTreeNode( name, startPage, startY, endPage, endY, requestType ) );
            // A node of level n joins the last node of level n - 1. A level more than one above
            // the previous node finds no parent in path, and get throws.
            if( level == 0 ) {
                root = node;
            } else {
                ( (DefaultMutableTreeNode)path.get( level - 1 ) ).add( node );
            }
            // With path [root, A, A1] and a new level 1 node B, path becomes [root] and then
            // [root, B].
            while( path.size() > level ) {
                path.remove( path.size() - 1 );
            }
            path.add( node );
            return true;
        }
    }
}
