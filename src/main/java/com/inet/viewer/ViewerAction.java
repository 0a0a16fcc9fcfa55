package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * An action of the viewer, with its text from the message bundle and its icon from the images of
 * the viewer. The actions of the tool bar are created by the {@link ActionPool} with an id; they
 * act on the current report view.
 * <p>
 * An action is enabled when the host has not disabled it with {@link #setEnabled(boolean)} and
 * the action is active ({@link #setActive(boolean)}, set from the state of the report view).
 */
public class ViewerAction extends AbstractAction {

    /**
     * The viewer of the action, can be null.
     */
    protected final ReportViewer viewer;

    /**
     * The pool that created the action, can be null.
     */
    protected final ActionPool actionPool;

    /**
     * The report view the action acts on, set by the action pool; null if there is none.
     */
    ReportView currentReportView;

    private final int actionID;

    private final int group;

    private final int order;

    /**
     * Both flags start true, so a new action is enabled.
     */
    private boolean active = true;

    private boolean hostEnabled = true;

    /**
     * Creates an action with a text and an icon.
     * @param msgKey the key of the text in the message bundle
     * @param iconName the file name of the icon
     */
    public ViewerAction( String msgKey, String iconName ) {
        // No viewer and no pool, id -1, and group and order 0.
        this( null, msgKey, iconName, -1, 0, 0, null );
    }

    /**
     * Creates an action of the viewer.
     * @param viewer the viewer, can be null
     * @param msgKey the key of the text in the message bundle; the key with ".tooltip" added gives
     *            the tool tip if the bundle has it
     * @param iconName the file name of the icon, can be null
     * @param actionID the id of the action, see {@link ActionPool}
     * @param group the group of the action in the tool bar
     * @param order the order of the action in its group
     * @param actionPool the pool of the action, can be null
     */
    public ViewerAction( ReportViewer viewer, String msgKey, String iconName, int actionID, int group, int order, ActionPool actionPool ) {
        super( Msg.getMsg( msgKey ) );
        this.viewer = viewer;
        this.actionID = actionID;
        this.group = group;
        this.order = order;
        this.actionPool = actionPool;
        String tooltip = Msg.getMsg( msgKey + ".tooltip" );
        // Msg.getMsg is taken to return the key itself when the bundle has no text for it. In that
        // case the tool tip is the name.
        putValue( Action.SHORT_DESCRIPTION, tooltip.equals( msgKey + ".tooltip" ) ? getValue( Action.NAME ) : tooltip );
        if( iconName != null ) {
            ImageIcon icon = ViewerUtils.getImageIcon( iconName );
            // An icon that can't be loaded leaves the action without SMALL_ICON, so a tool bar
            // button keeps its text.
            if( icon != null ) {
                putValue( Action.SMALL_ICON, icon );
            }
        }
    }

    /**
     * Does nothing; the subclasses do the work of the action.
     * @param e the event
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // an action that only carries text and icon
    }

    /**
     * @return the id of the action
     */
    public int getActionID() {
        return actionID;
    }

    /**
     * @return the group of the action in the tool bar
     */
    int getGroup() {
        return group;
    }

    /**
     * @return the order of the action in its group
     */
    int getOrder() {
        return order;
    }

    /**
     * Sets whether the action can act on the current state of the report view.
     * @param active true if the action can act
     */
    public void setActive( boolean active ) {
        // Both setters enable the action from both flags, so the order of the calls does not
        // matter. Host false and then active true stays disabled.
        this.active = active;
        super.setEnabled( hostEnabled && active );
    }

    /**
     * Enables or disables the action for the host. An action that the host disables stays disabled
     * whatever the state of the report view.
     * @param enabled false to disable the action
     */
    @Override
    public void setEnabled( boolean enabled ) {
        // The host flag is kept apart from the active flag, so a later setActive(true) can't
        // enable an action the host disabled.
        this.hostEnabled = enabled;
        super.setEnabled( enabled && active );
    }

    /**
     * Updates the active state from the current report view. The base action has no state.
     */
    void updateEnabledStatus() {
        // no state to update
    }
}
