package com.inet.viewer.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;

/**
 * This class represents a button with additional dropdown menu. The menu actions will be
 * assigned to the JButton when needed. Per default the JButton shows the last
 * selected menu action.
 */
public class DropDownButton extends JToolBar
{
    /**
     * Property for assign the icon that is used when the action is on top side of this button.
     */
    public static final String INVOCATION_ICON = "icon.invocation";

    //  popup menu and its entry actions
    private final JPopupMenu menu = new JPopupMenu();
    /**
     * Defensive copy of the caller's actions; never null, empty until setActions runs. It keeps
     * actions marked HIDE, which get no menu entry.
     */
    private Action[] actions;
    
    // button to invoke the action and the button to invoke the menu
    private JButton invocation;
    private ArrowButton selection;
    
    // listen to the action events
    private LocalBehaviour localbehaviour;
    
    // identifies the location of the dropdown menu
    private boolean menubelow;
    // true if the button shows only the icons of the actions
    private boolean onlyicons;
    // listeners that listen to the action events
    private Vector listeners;
    
    private String actioncommand;
    
    // true if the button propagates action events
    private boolean propagateaction;
    
    /**
     * If this property is assigned to a action and this property is set to <code>true</code>, the action will be hidden in the popup list. 
     */
    public static final String HIDE = "HIDE";
    
    /**
     * Default constructor. Constructs an object of type <em>DropDownButton</em>.
     */
    public DropDownButton()
    {
        super();
        // BorderLayout lets the invocation button fill the centre while the arrow button keeps its
        // own width at the east edge.
        this.setLayout(new BorderLayout(0, 0));
        initAttributes();
        setupGUI();
    }
    
    /**
     * Creates instance of this button with the specified actions.
     * @param actions The list of actions for the popup menu.
     * @param initial The initial action for the top button or <code>null</code>.
     */
    public DropDownButton(List actions, Action initial)
    {
        // Must run first: it creates invocation and selection, which setActions and
        // setCurrentAction use.
        this();
        Action[] array = new Action[actions.size()];
        actions.toArray(array);
        setActions(array, initial);
    }
    
    /**
     * Getter for the property actionCommand.
     * @return  the actionCommand.
     */
    public String getActionCommand()
    {
        return actioncommand;
    }
    
    /**
     * Fires an action performed event. The event comes along with the
     * same actioncommand this button has.
     * @param event The event that occurs at the button instances.
     */
    protected void fireActionPerformed(ActionEvent event)
    {
        // Listeners are copied to an array first, so a listener added or removed during dispatch
        // does not change this round.
        if (listeners.isEmpty() == false) {
            ActionListener[] array = new ActionListener[listeners.size()];
            listeners.toArray(array);
            String command = event.getActionCommand();
            // Events from the internal buttons and menu items may carry no command; this button's
            // own command is used then.
            if (command == null) {
                command = getActionCommand();
            }
            // The source is replaced by this component so listeners see the dropdown button; the
            // time stamp and modifiers are kept.
            ActionEvent fire = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, event.getWhen(), event.getModifiers());
            for (int index = 0; index < array.length; index++)
                array[index].actionPerformed(fire);
        }
    }
    
    /**
     * Initializes the attributes of this object.
     */
    private void initAttributes()
    {
        this.actions = new Action[0];
        this.localbehaviour = new LocalBehaviour();
        this.listeners = new Vector();
        
        // set default location
        this.menubelow = true;
        this.onlyicons = false;
        
        // While false, clicks on the button or a menu entry only change the current action and
        // reach no listener here.
        this.propagateaction = false;
        this.actioncommand = null;
    }
    
    /**
     * Initializes the gui of this button.
     */
    private void setupGUI()
    {
        // Not floatable, rollover, no toolbar border and transparent, so the two buttons look like
        // one control.
        this.setFloatable(false);
        this.setRollover(true);
        this.setBorderPainted(false);
        this.setOpaque(false);
        
        // set up the gui elements
        invocation = new LocalButton(this);
        selection = new ArrowButton(SwingConstants.EAST);
        selection.setName("Vbtn_Selection");
        selection.setFocusable(true);
        
        // add the actionlisteners to the two buttons
        invocation.addActionListener(localbehaviour);
        selection.addActionListener(localbehaviour);
        selection.setDeltaX(4);
        
        // don't paint rollover for the invocation button
        invocation.setRolloverEnabled(false);
        
        // enable the rollover behavior
        selection.setRolloverEnabled(true);
        
        // use the rollover border for both buttons
        invocation.setBorder(createRolloverBorder());
        // Each button gets its own border instance.
        selection.setBorder(createRolloverBorder());
        
        // add the buttons to the gui
        add(invocation, BorderLayout.CENTER);
        add(selection, BorderLayout.EAST);
    }
    
    /**
     * Sets the new actions for the JButtons and JMenuItems.
     * @param actions The array of actions for the popup menu and the button.
     * @param initial The initial action for the button or <code>null</code>.
     **/
    public void setActions(Action[] actions, Action initial)
    {
        this.actions = new Action[actions.length];
        // The caller's array is copied, so later changes to it do not reach the menu.
        System.arraycopy(actions, 0, this.actions, 0, actions.length);
        // Order matters. calculateDimensions calls setCurrentAction for every action and leaves
        // the last one shown. So the initial action must be set afterwards.
        refreshPopupMenu();
        // calculate the button dimensions
        calculateDimensions();
        // Falls back to the first array element, even if it is marked HIDE.
        if (initial == null && actions.length > 0)
            initial = actions[0];
        setCurrentAction(initial);
    }
    
    /**
     * Refresh all menu items in popup menu.
     */
    public void refreshPopupMenu()
    {
        // remove the action listeners from the each menuitem
        listenerRegistration(false);
        // remove all buttons from the gui
        this.menu.removeAll();
        // add a button for each action
        for (int i = 0; i < actions.length; i++) {
            // HIDE must hold a Boolean if present; a missing value or false shows the entry.
            Boolean hidden = (Boolean) actions[i].getValue(HIDE);
            if (hidden == null || !hidden) {
                JMenuItem item = this.menu.add(actions[i]);
                // menu.add(Action) takes the tooltip from the action's short description; it is
                // cleared so menu entries show none.
                item.setToolTipText(null);
                // The action command value is cast to String, so it must be a String or null.
                item.setName((String) actions[i].getValue(Action.ACTION_COMMAND_KEY));
            }
        }
        // add the listeners to all buttons
        listenerRegistration(true);
    }
    
    /**
     * Sets the current action of this dropdown button.
     * @param action The action that should be set as the current one.
     */
    public void setCurrentAction(Action action)
    {
        // only set a new action if it's a different one
        Action old = invocation.getAction();
        // Equal actions are a no-op, so the INVOCATION_ICON override is not applied again. A null
        // action with no previous action also changes nothing; after one it clears the button.
        boolean isNewAction = false;
        if (old != null && old.equals(action) == false)
            isNewAction = true;
        else if (old == null && action != null)
            isNewAction = true;
        // copy the data of that action to the button
        if (isNewAction) {
            invocation.setAction(action);
            invocation.setName(action == null ? null : (String) action.getValue(Action.ACTION_COMMAND_KEY));
            
            // Applied after setAction because setAction resets the icon from the action; a value
            // that is not an Icon is ignored.
            Object icon = action == null ? null : action.getValue(INVOCATION_ICON);
            if (icon instanceof Icon)
                invocation.setIcon((Icon) icon);
        }
    }
    
    /**
     * Calculates the dimension of the button.
     */
    private void calculateDimensions()
    {
        // sizes fixed by an earlier call are cleared, so the button is measured anew
        invocation.setMinimumSize(null);
        invocation.setPreferredSize(null);
        // check for the minimum needed size
        int minw = 0;
        // Each size is the maximum over all actions, so the button does not resize when another
        // action becomes current.
        int minh = 0;
        // check for the preferred size
        int preferredw = 0;
        int preferredh = 0;
        // check for the current size
        int sizew = 0;
        int sizeh = 0;
        // check all buttons of all actions
        for (int index = 0; index < actions.length; index++) {
            // set the current config
            this.setCurrentAction(actions[index]);
            if (this.onlyicons) {
                // In icon-only mode only SMALL_ICON sizes count; actions without one add nothing.
                // Example: icons 16x16 and 24x20 give 24x20.
                Icon icon = (Icon) actions[index].getValue(Action.SMALL_ICON);
                if (icon != null) {
                    minw = Math.max(minw, icon.getIconWidth());
                    minh = Math.max(minh, icon.getIconHeight());
                    preferredw = Math.max(preferredw, icon.getIconWidth());
                    preferredh = Math.max(preferredh, icon.getIconHeight());
                    sizew = Math.max(sizew, icon.getIconWidth());
                    sizeh = Math.max(sizeh, icon.getIconHeight());
                }
            } else {
                // get the size of this button, it already contains all configuration
                Dimension min = invocation.getMinimumSize();
                Dimension preferred = invocation.getPreferredSize();
                Dimension current = invocation.getSize();
                minw = Math.max(minw, min.width);
                minh = Math.max(minh, min.height);
                preferredw = Math.max(preferredw, preferred.width);
                preferredh = Math.max(preferredh, preferred.height);
                sizew = Math.max(sizew, current.width);
                sizeh = Math.max(sizeh, current.height);
            }
        }
        
        // add the insets of the button
        Insets insets = invocation.getInsets();
        // Insets are added once to all three maxima. Example: 24x20 plus 2 px on each side gives
        // 28x24.
        if (insets != null) {
            minw += insets.left + insets.right;
            minh += insets.top + insets.bottom;
            preferredw += insets.left + insets.right;
            preferredh += insets.top + insets.bottom;
            sizew += insets.left + insets.right;
            sizeh += insets.top + insets.bottom;
        }
        
        // set this dimensions to the button
        invocation.setMinimumSize(new Dimension(minw, minh));
        invocation.setPreferredSize(new Dimension(preferredw, preferredh));
        invocation.setSize(new Dimension(sizew, sizeh));
    }
    
    /**
     * Changes the listener registration for each menu item, depending on the
     * enabled attribute.
     * @param enabled Identifies whether to enable or disable the registration.
     */
    private void listenerRegistration(boolean enabled)
    {
        // add or remove the local behaviour to each menuitem
        for (int index = 0; index < menu.getComponentCount(); index++) {
            // check if this element is a menuitem
            if (menu.getComponent(index) instanceof JMenuItem) {
                // Non-menu-item components such as separators are skipped.
                AbstractButton button = (JMenuItem) menu.getComponent(index);
                // add or remove the listener of that menuitem
                if (enabled)
                    button.addActionListener(localbehaviour);
                else
                    button.removeActionListener(localbehaviour);
            }
        }
    }
    
    /**
     * Enabled/disabled this button and its children;
     * @see java.awt.Component#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled)
    {
        // The two child buttons are switched along with the toolbar.
        super.setEnabled(enabled);
        invocation.setEnabled(enabled);
        selection.setEnabled(enabled);
    }
    
    /**
     * If <code>true</code> the button shows only the icons of the actions without text.
     * @param OnlyIcons whether only icons should be shown
     */
    public void setOnlyIcons(boolean OnlyIcons)
    {
        // The flag must change before setActions: LocalButton.setText reads it when the actions
        // are set again, and sizes are recalculated. The current action is kept as the initial
        // one.
        if (this.onlyicons != OnlyIcons) {
            this.onlyicons = OnlyIcons;
            // the text of the current action again, as LocalButton.setText shows it now
            if (invocation.getAction() != null)
                invocation.setText((String) invocation.getAction().getValue(Action.NAME));
            // reset the actions to draw it again with the new appearance
            setActions(actions, invocation.getAction());
        }
    }
    
    /**
     * Creates a rollover border that's identical to the following UIDefaults
     * @return the border to use for the rollover behavior
     * <li>controlShadow</li>
     * <li>controlHighlight</li>
     * <li>controlLtHighlight</li>
     * <li>controlDkShadow</li>
     */
    private CompoundBorder createRolloverBorder()
    {
        // The colours are read once from the current look and feel when the border is made.
        UIDefaults uIDefaults = UIManager.getLookAndFeelDefaults();
        return new CompoundBorder(new BasicBorders.RolloverButtonBorder(
                uIDefaults.getColor("controlShadow"),          // shadow
                uIDefaults.getColor("controlDkShadow"),        //dark shadow color
                uIDefaults.getColor("controlHighlight"),          //highlight
                uIDefaults.getColor("controlLtHighlight")),        //light highlight
                new EmptyBorder(1, 1, 1, 1) // empty border to count for 3d effect
        );
    }
    
    /**
     * This class extends the JButton by setting the text to null if only icons should be shown
     */
    private static class LocalButton extends JButton
    {
        private final DropDownButton owner;
        private LocalButton(DropDownButton owner) {
            super();
            this.owner = owner;
        }
           
        /**
         * @see javax.swing.AbstractButton#setText(java.lang.String)
         */
        public void setText(String text)
        {
            // setAction also goes through setText, so in icon-only mode action text never reaches
            // the button. The flag is read on each call.
            super.setText(owner.onlyicons ? null : text);
        }
    }
    /**
     * Manages the button behaviour and displays the menu of the dropdown button.
     */
    private class LocalBehaviour implements ActionListener
    {
        /**
         * Performs the required actions when the action event occurs.
         * @param event The event that was fired.
         */
        public void actionPerformed(ActionEvent event)
        {
            Object source = event.getSource();
            
            // Any source other than the two buttons is taken to be a menu item, the only other
            // components registered.
            if (source == selection) {
                // if the menu were pressed, calculate the size of the
                // menu and display it under the button
                Dimension dm = menu.getPreferredSize();
                // The menu is widened to at least this component's width; the sizes stay set
                // afterwards, so it never shrinks back.
                if (dm.width < getSize().width) {
                    menu.setMinimumSize(new Dimension(getSize().width, dm.height));
                    menu.setPreferredSize(new Dimension(getSize().width, dm.height));
                }
                // y = height opens the menu below the button; 0 opens it over the button's top
                // edge.
                menu.show(DropDownButton.this, 0, menubelow ? DropDownButton.this.getHeight() : 0);
                
            } else if (source == invocation) {
                // if the button were pressed, perform the action
                if (propagateaction) {
                    fireActionPerformed(event);
                }
                
            } else {
                // in any other case, the menu were acted
                AbstractButton button = (JMenuItem) source;
                // reset the action applied to this button
                setCurrentAction(button.getAction());
                // perform now the action
                if (propagateaction) {
                    fireActionPerformed(event);
                }
            }
        }

    }
}
