/*
 * Turns mouse input on a tabbed pane into hover, press and close behaviour for the close icons on
 * its tabs. chosen holds the icon currently drawn hovered or pressed, and startingPoint holds the
 * spot where a press on a close icon began. mousePressed sets both; mouseMoved, mouseDragged and
 * mouseExited update the icon state; mouseReleased decides whether the viewer closes the tab.
 * Presses outside a close icon select the tab directly.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;

/**
 * tabbed pane implementation with close event for the tabs.
 */
public class JTabbedPaneWithCloseIcons extends JTabbedPane implements MouseListener, MouseMotionListener {

	private SwingReportViewer viewer;
	private CloseTabIcon chosen;
	private Point2D.Double startingPoint = null;

	public JTabbedPaneWithCloseIcons(SwingReportViewer viewer) {
		super();
		addMouseMotionListener( this );
		this.viewer = viewer;
		// The tab UI is an InetTabbedPaneUI, which places the close icon after the title.
		TabbedPaneUI ui = new InetTabbedPaneUI();
		addMouseListener( this );
		setUI( ui );
	}

	/**
	 * Adds a tab without icon, with a close icon if closable.
	 */
	public void addTab( String title, Component component, boolean closable) {
		addTab( title, component, null, closable );
	}

	/**
	 * Adds a tab, with a close icon if closable.
	 */
	public void addTab( String title, Component component, Icon icon, boolean closable) {
		if( title == null ) {
			title = "";
		}
		// Closable tabs get a CloseTabIcon that wraps the given icon, and non-closable tabs get no
		// icon at all, which the mouse handlers treat as a tab without a close button. An empty
		// title gives no tooltip.
		super.addTab( title, ( closable ) ? new CloseTabIcon( icon, closable ) : null, component, title.length() > 0 ? title : null );
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseClicked( MouseEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseMoved( MouseEvent e) {
		int tab = getUI().tabForCoordinate( this, e.getX(), e.getY() );
		if( tab < 0 ) {
			resetChosen();
			return;
		}
		// The mouse handlers cast tab icons to CloseTabIcon, which holds for tabs added through
		// the addTab overloads here.
		CloseTabIcon ctiCurrent = (CloseTabIcon)getIconAt( tab );
		if( ctiCurrent == null ) {
			resetChosen();
			return;
		}
		// Moving from one tab's icon to another's first returns the old icon to normal.
		if( ctiCurrent != chosen ) {
			resetChosen();
		}
		// status: 1 normal, 2 pressed, 3 rollover
		if( ctiCurrent.getBounds().contains( e.getX(), e.getY() ) ) {
			ctiCurrent.status = 3;
			chosen = ctiCurrent;
			repaint();
		} else if( ctiCurrent.status != 1 ) {
			ctiCurrent.status = 1;
			repaint();
		}
	}

	/**
	 * While dragging after a press on an icon, the icon shows pressed only while the pointer is
	 * over it, so a release elsewhere reads as leaving the click.
	 */
	public void mouseDragged( MouseEvent e) {
		if( chosen != null ) {
			Rectangle bounds = chosen.getBounds();
			if( ( !bounds.contains( e.getX(), e.getY() ) ) && ( chosen != null ) ) {
				chosen.status = 1;
				repaint();
			} else if( ( bounds.contains( e.getX(), e.getY() ) ) && ( chosen != null ) ) {
				chosen.status = 2;
				repaint();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseEntered( MouseEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseExited( MouseEvent e) {
		resetChosen();
	}

	/**
	 * {@inheritDoc}
	 */
	public void mousePressed( MouseEvent e) {
		// Only a press on a close icon starts a click test; a start point of an earlier press is
		// dropped.
		startingPoint = null;
		if( !isEnabled() ) {
			return;
		}

		int tab = getUI().tabForCoordinate( this, e.getX(), e.getY() );
		if( tab < 0 ) {
			return;
		}
		CloseTabIcon icon = (CloseTabIcon)getIconAt( tab );
		if( ( icon != null ) && ( icon.getBounds().contains( e.getX(), e.getY() ) ) ) {
			startingPoint = new Point2D.Double( e.getX(), e.getY() );
			chosen = (CloseTabIcon)getIconAt( tab );
			chosen.status = 2;
			repaint();
		} else {
			if( ( e.getButton() != MouseEvent.BUTTON1 ) || ( tab < 0 ) || ( !isEnabledAt( tab ) ) ) {
				return;
			}
			if( tab != getSelectedIndex() ) {
				setSelectedIndex( tab );
			} else if( isRequestFocusEnabled() ) {
				requestFocus();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseReleased( MouseEvent e) {
		int tab = getUI().tabForCoordinate( this, e.getX(), e.getY() );
		if( tab < 0 ) {
			return;
		}
		CloseTabIcon icon = (CloseTabIcon)getIconAt( tab );
		if( icon == null ) {
			return; // nothing there to do at all.
		}
		// A middle-button release closes any tab that has a close icon, wherever on the tab it
		// lands. startingPoint is cleared so the click test below cannot close a second tab at the
		// same index.
		if( e.getButton() == MouseEvent.BUTTON2 ) {
			viewer.closeReportView( tab );
			startingPoint = null;
		}
		if( startingPoint != null ) {
			// A release less than 6 pixels from the press closes the tab if it is still inside the
			// icon and showX is set. For example, a press at (100,10) and a release at (103,14)
			// are 5 pixels apart. A release 10 pixels away only restores the hover or normal
			// state.
			if( startingPoint.distance( e.getX(), e.getY() ) < 6 ) {
				if( !icon.showX ) {
					return;
				}
				if( icon.getBounds().contains( e.getX(), e.getY() ) ) {
					viewer.closeReportView( tab );
					chosen = null;
					startingPoint = null;
				}
			} else {
				startingPoint = null;
				if( icon.getBounds().contains( e.getX(), e.getY() ) ) {
					icon.status = 3;
					chosen = icon;
					repaint();
				} else if( icon.status != 1 ) {
					icon.status = 1;
					repaint();
				}
			}
		}
	}

	/**
	 * Returns the last chosen icon to normal and repaints only when its state actually changes;
	 * chosen itself is kept.
	 */
	private void resetChosen() {
		if( ( chosen != null ) && ( chosen.status != 1 ) ) {
			chosen.status = 1;
			repaint();
		}
	}
}
