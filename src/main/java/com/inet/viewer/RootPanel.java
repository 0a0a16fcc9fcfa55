package com.inet.viewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Panel;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * The CroosPlattform RootPanel<br>
 * Creates a Panel with a RootPaneContainer for usage in a web environment.
 * <p>
 * The class implement the same funktions like the RootPanel in Java Swing
 * without Componenten that will not run in applets. Only the JComponent
 * is replaced by an Panel, all other methodes are equal to JApplet
 * from Java Swing.
 * </p>
 * 
 */
public class RootPanel extends Panel implements Accessible, RootPaneContainer
{
    /**
     * The <code>JRootPane</code> instance that manages the content pane
     * and optional menu bar for this applet, as well as the glass pane.
     * 
     * @see RootPaneContainer
     * @see #getRootPane
     * @see #setRootPane
     */
    protected JRootPane rootPane;

    /**
     * If true then calls to <code>add</code> and <code>setLayout</code>
     * will be forwarded to the <code>contentPane</code>. This is initially
     * false, but is set to true when the <code>JRootPane</code> is created.
     */
    protected boolean rootPaneCheckingEnabled = false;

    /**
     * Creates a applet instance.
     * 
     * @exception HeadlessException Thrown when code that is dependent on a
     *                keyboard, display, or mouse is called in an environment
     *                that does not support a keyboard, display, or mouse.
     * @see java.awt.GraphicsEnvironment#isHeadless
     */
    public RootPanel() throws HeadlessException
    {
        // Layout is set before root pane checking is enabled, because after that setLayout throws.
        super();

        new JApplet();

        this.setForeground( Color.black );
        this.setBackground( Color.white );
        this.setLocale( JComponent.getDefaultLocale() );
        this.setLayout( new BorderLayout() );

        // setRootPane must run before checking is enabled. Once checking is on, any direct add or
        // setLayout throws an Error.
        this.setRootPane( this.createRootPane() );
        this.setRootPaneCheckingEnabled( true );

        // A focus cycle root keeps keyboard traversal inside this panel, using the current default
        // policy. Key events are enabled so that this panel receives them.
        this.setFocusCycleRoot( true );
        this.setFocusTraversalPolicy( KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy() );
        this.enableEvents( AWTEvent.KEY_EVENT_MASK );
    }

    /**
     * Called by the constructor methods to create the default root pane.
     */
    protected JRootPane createRootPane()
    {
        // Subclasses may return their own root pane. It is called from the constructor, before the
        // subclass fields are initialized.
        return new JRootPane();
    }

    /**
     * Lets the repaint method paint only all (it is possible to disable the
     * erasing in the original of JComponent), Panel and RootPanel do not need
     * that future.<br>
     * This method is needed, to have the same Behavior like the original<br>
     * <p>
     * (The JComponent method paint is called from the java Runtime with the
     * parameter graphic object)<br>
     * </p>
     * 
     * @see java.awt.Component#update(java.awt.Graphics)
     * @param graphics Graphics for the Component to paint
     */
    public void update( Graphics graphics )
    {
        /*
         * The Original JComponent.update or Component.update (super.update) is
         * not called here, because: the super.update function does not erase the
         * background and the JComponent.update function erase always the background
         * (OPAQUE is not set in Panel).
         */
        paint( graphics );
    }

    /**
     * Returns true if calls to <code>add</code> and <code>setLayout</code>
     * are forwarded to the <code>contentPane</code>.
     * 
     * @return true if component additions and layout settings are
     *         forwarded to the content pane
     */
    protected boolean isRootPaneCheckingEnabled()
    {
        return rootPaneCheckingEnabled;
    }

    /**
     * Sets whether calls to <code>add</code> and
     * <code>setLayout</code> are forwarded to the <code>contentPane</code>. By default
     * this property is false.
     * 
     * @param enabled true if component additions and layout settings are
     *                forwarded to the content pane.
     */
    protected void setRootPaneCheckingEnabled( boolean enabled )
    {
        rootPaneCheckingEnabled = enabled;
    }

    /**
     * Create error Message
     * 
     * @param methodName Name of the Method that cause the Error
     */
    private Error createRootPaneException( String methodName )
    {
        String name = getClass().getName();
        return new Error( "Do not use " + name + "." + methodName + "() use " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                name + ".getContentPane()." + methodName + "() instead" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Overridden to conditionally forward calls to the
     * <code>contentPane</code>.
     * By default, children are added to the contentPane instead of the
     * frame, refer to {@link RootPaneContainer} for
     * details.
     * 
     * @param comp        the component to be added
     * @param constraints the component constraints specified as an opaque
     *                    object
     * @param index       the position in the container's list of children,
     *                    where insertion of the component is to take place
     * @exception IllegalArgumentException if <code>index</code> is invalid
     * @exception IllegalArgumentException if adding a container to itself
     * @exception IllegalArgumentException if adding a window to a component
     * @see #setRootPaneCheckingEnabled
     */
    protected void addImpl( Component comp, Object constraints, int index )
    {
        // Once checking is enabled, every direct add throws, including an add of the root pane
        // itself. Children belong in getContentPane().
        if( isRootPaneCheckingEnabled() )
        {
            throw createRootPaneException( "add" ); //$NON-NLS-1$
        }
        else
        {
            super.addImpl( comp, constraints, index );
        }
    }

    /**
     * Removes the specified component from the container. If
     * <code>comp</code> is not the <code>rootPane</code>, this will forward
     * the call to the <code>contentPane</code>.
     *
     * @param comp the component to be removed
     * @throws NullPointerException if <code>comp</code> is null
     * @see #add
     * @see RootPaneContainer
     */
    public void remove( Component comp )
    {
        // Only the root pane is a direct child. Every other component is removed from the content
        // pane.
        if( comp == rootPane )
        {
            super.remove( comp );
        }
        else
        {
            getContentPane().remove( comp );
        }
    }

    /**
     * Overridden to conditionally forward calls to the
     * <code>contentPane</code>.
     * By default, the <code>layout</code> of this component is managed by
     * the <code>contentPane</code>, not the <code>RootPane</code> itself.
     * Overrides the <code>setLayout</code>
     * to conditionally forward to the contentPane.
     * By default, children are added to the contentPane instead of the
     * frame, refer to {@link RootPaneContainer} for details.
     * 
     * @see #setRootPaneCheckingEnabled
     * @see RootPaneContainer
     */
    public void setLayout( LayoutManager manager )
    {
        // Throws once checking is enabled. The layout of children is set on the content pane
        // instead.
        if( isRootPaneCheckingEnabled() )
        {
            throw createRootPaneException( "setLayout" ); //$NON-NLS-1$
        }
        else
        {
            super.setLayout( manager );
        }
    }

    /**
     * Returns the <code>rootPane</code> object for this applet.
     * 
     * @return the rootPane
     * @see RootPaneContainer#getRootPane
     */
    public JRootPane getRootPane()
    {
        return rootPane;
    }

    /**
     * The "rootPane" property.
     *
     * @see RootPaneContainer#setRootPane
     */
    protected void setRootPane( JRootPane root )
    {
        // Removes a previous root pane first, so the panel holds at most one.
        if( rootPane != null )
        {
            remove( rootPane );
        }
        rootPane = root;
        if( rootPane != null )
        {
            boolean checkingEnabled = isRootPaneCheckingEnabled();
            try
            {
                // Checking is turned off just for this add, because it would throw otherwise. The
                // finally block restores the earlier setting even if add fails.
                setRootPaneCheckingEnabled( false );
                add( rootPane, BorderLayout.CENTER );
            }
            finally
            {
                setRootPaneCheckingEnabled( checkingEnabled );
            }
        }
    }

    /**
     * Returns the contentPane object for this applet.
     * 
     * @return the contentPane Object for this applet
     * @see RootPaneContainer#getContentPane
     */
    public Container getContentPane()
    {
        // All pane getters and setters delegate to the root pane, so they throw
        // NullPointerException while the root pane is null.
        return getRootPane().getContentPane();
    }

    /**
     * The "contentPane" property operation.
     * 
     * @param contentPane the content pane for this component
     * @see RootPaneContainer#setContentPane
     */
    public void setContentPane( Container contentPane )
    {
        getRootPane().setContentPane( contentPane );
    }

    /**
     * Returns the layeredPane object for this applet.
     * 
     * @return the layeredPane
     * @see RootPaneContainer#getLayeredPane
     */
    public JLayeredPane getLayeredPane()
    {
        return getRootPane().getLayeredPane();
    }

    /**
     * The "layeredPane" property operation.
     * 
     * @param layeredPane the <code>JLayeredPane</code> for this applet
     * @see RootPaneContainer#setLayeredPane
     */
    public void setLayeredPane( JLayeredPane layeredPane  )
    {
        getRootPane().setLayeredPane( layeredPane );
    }

    /**
     * Returns the glassPane object for this applet.
     * 
     * @return the glassPane
     * @see RootPaneContainer#getGlassPane
     */
    public Component getGlassPane()
    {
        return getRootPane().getGlassPane();
    }

    /**
     * The "glassPane" property operation.
     * 
     * @param glassPane the <code>glassPane</code> to use for this applet
     * @see RootPaneContainer#setGlassPane
     */
    public void setGlassPane( Component glassPane  )
    {
        getRootPane().setGlassPane( glassPane );
    }

    /**
     * Returns a string representation of this <code>JApplet</code>. This
     * method is intended to be used only for debugging purposes, and the
     * content and format of the returned string may vary between
     * implementations. The returned string may be empty but may not be
     * <code>null</code>.
     * 
     * @return a string representation of this <code>JApplet</code>
     */
    protected String paramString()
    {
        // A null root pane is shown as an empty string.
        String rootPaneString = (rootPane != null ?
                rootPane.toString()
                : ""); //$NON-NLS-1$
        String rootPaneCheckingEnabledString = (rootPaneCheckingEnabled ?
                "true" //$NON-NLS-1$
                : "false" ); //$NON-NLS-1$

        return super.paramString() + ",rootPane=" + rootPaneString + //$NON-NLS-1$
                ",rootPaneCheckingEnabled=" + rootPaneCheckingEnabledString; //$NON-NLS-1$
    }

    /**
     * The <code>accessibleContext</code> property is not used by
     * applets.  You can use the <code>accessibleContext</code>
     * property of the components that make up your applet.
     */
    protected AccessibleContext accessibleContext = null;

    /**
     * Gets the <code>AccessibleContext</code> associated with this
     * <code>RootPanel</code>. A new <code>AccessibleRootPane</code>
     * instance is created if necessary.
     * 
     * @return an <code>AccessibleRootPane</code> that serves as the
     *         <code>AccessibleContext</code> of this <code>RootPanel</code>
     */
    public AccessibleContext getAccessibleContext()
    {
        // Created lazily on first request and then reused.
        if( accessibleContext == null )
        {
            accessibleContext = new AccessibleRootPane( this );
        }
        return accessibleContext;
    }


    /**
     * This class implements accessibility support for
     * the <code>RootPane</code> class.  It provides an implementation
     * of the Java Accessibility API appropriate to applet user-interface
     * elements.
     */
    protected static class AccessibleRootPane extends AccessibleAWTPanel
    {

        private final RootPanel rootPanel;

        /**
         * Creates an <code>AccessibleRootPane</code> instance.
         * 
         * @param rootPanel an applet object to be used with this
         *                  <code>AccessibleRootPane</code> instance
         */
        protected AccessibleRootPane( RootPanel rootPanel )
        {
            // AccessibleAWTPanel is an inner class of Panel. This static nested class must
            // therefore supply the enclosing instance explicitly.
            rootPanel.super();
            this.rootPanel = rootPanel;
        }

        /**
         * Get the role of this object.
         *
         * @return an instance of AccessibleRole describing the role of the object
         * @see AccessibleRole
         */
        public AccessibleRole getAccessibleRole()
        {
            // Reports the panel as a frame, not as a plain panel.
            return AccessibleRole.FRAME;
        }

        /**
         * Get the state of this object.
         *
         * @return an instance of AccessibleStateSet containing the current state
         *         set of the object
         * @see AccessibleState
         */
        public AccessibleStateSet getAccessibleStateSet()
        {
            AccessibleStateSet states = super.getAccessibleStateSet();
            // ACTIVE is always added on top of the inherited states.
            states.add( AccessibleState.ACTIVE );
            return states;
        }
    }

}
