/*
 * Shows a page-navigation box: an editable field holding the current page number and a read-only
 * field showing the divider and the total page count. Pressing Enter in the editable field jumps
 * the viewer's current report view to the typed page, and losing focus restores the page that
 * report view is on. Both setters store their value even while disabled but only update the text
 * when enabled, and setEnabled writes the stored values back, so the fields show nothing until the
 * box is enabled.
 */
package com.inet.viewer.widgets;

import com.inet.viewer.Msg;
import com.inet.viewer.ReportView;
import com.inet.viewer.ReportViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Ein Panel mit einem Eingabefeld für die aktuelle Seite und der Anzeige
 * der Gesamtseitenzahl.
 */
public class PageInputBox extends JPanel implements ActionListener
{
	/**
	 * Integer.MAX_VALUE stands for a total that is not known yet.
	 */
	private int totalPageCount;
	private int currentPageNumber = 0;
	private JTextField currentPage = new JTextField();
	private JTextField totalPages = new JTextField();
	private ReportViewer viewer;
	private String dividerSymbol = "/";
	private String unknownSymbol = ""; //$NON-NLS-1$ 

	public PageInputBox(ReportViewer viewer) {
		this.viewer = viewer;

		initGui();
	}

	void initGui() {
		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createLoweredBevelBorder());
		
		this.currentPage.setMinimumSize(new Dimension(40, 20));
		this.currentPage.setPreferredSize(new Dimension(40, 20));
		this.currentPage.setHorizontalAlignment(JTextField.TRAILING);
		this.currentPage.addActionListener(this);

		this.currentPage.setName("Vtf_currentPage");
		this.currentPage.setToolTipText(Msg.getMsg("actions.current_page"));
		
		this.currentPage.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				ReportView theReportView= viewer.getCurrentReportView();
				if (theReportView != null)
					setCurrentPageNumber(theReportView.getCurrentPage());
			}
		});
		this.totalPages.setBorder(null);
		this.currentPage.setBorder(null);
		
		this.totalPages.setMinimumSize(new Dimension(40, 20));
		this.totalPages.setPreferredSize(new Dimension(40, 20));
		this.totalPages.setHorizontalAlignment(JTextField.LEADING);
		this.totalPages.setFocusable(false);
		// Both fields then turn non-opaque, so the panel's white background shows through them.
		this.totalPages.setBackground(currentPage.getBackground());
		currentPage.setOpaque(false);
		totalPages.setOpaque(false);
		totalPages.setName("Vtf_totalPages");
		totalPages.setToolTipText(Msg.getMsg("actions.total_pages"));
		
		
		// The total field gets the mouse listeners the editable field has at this point, so mouse
		// events on it reach the same listeners.
		MouseListener[] ml= currentPage.getMouseListeners();
		for (int i = 0; i < ml.length; i++)
		{
			this.totalPages.addMouseListener(ml[i]);
			
		}
		
		this.add(this.currentPage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(this.totalPages, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		
		// The box starts disabled, so both fields stay blank until it is enabled.
		this.setEnabled(false);
		this.setBackground(Color.WHITE);
	}

	public void setTotalPageCount(int newPageCount) {
		this.totalPageCount = newPageCount;
		if (this.isEnabled()) {
			// A count of Integer.MAX_VALUE shows the divider followed by unknownSymbol, not a
			// number.
			if (newPageCount != Integer.MAX_VALUE) {
				this.totalPages.setText(this.dividerSymbol + " " //$NON-NLS-1$
						+ this.totalPageCount);
			} else {
				this.totalPages.setText(this.dividerSymbol + " " //$NON-NLS-1$
						+ this.unknownSymbol);
			}
		}
	}

	public void setCurrentPageNumber(int newPage) {
		this.currentPageNumber = newPage;
		if (this.isEnabled()) {
			this.currentPage.setText(this.currentPageNumber + ""); //$NON-NLS-1$
		}
	}

	/**
	 * Runs on Enter in the current page field. With a total of 10, "3" moves the view to page 3,
	 * while "12", "0" or "abc" only put the last stored page number back into the field. When the
	 * total is Integer.MAX_VALUE, every positive number passes the range check.
	 */
	public void actionPerformed(ActionEvent e) {
		String newPageString = this.currentPage.getText();
		try {
			int newPage = Integer.parseInt(newPageString);
			if (newPage <= this.totalPageCount && newPage > 0) {
				viewer.getCurrentReportView().goToPage(newPage);
			} else {
				this.currentPage.setText(this.currentPageNumber + ""); //$NON-NLS-1$
			}
		} catch (NumberFormatException exc) {
			this.currentPage.setText(this.currentPageNumber + ""); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		this.currentPage.setEnabled(enabled);
		this.totalPages.setEnabled(enabled);
		// The field is cleared when disabling and refilled from the stored number when enabling.
		this.currentPage.setText(enabled ? this.currentPageNumber + "" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		this.totalPages.setText("");
		// The total is shown as setTotalPageCount shows it: "/ n", or "/ " while unknown.
		setTotalPageCount(this.totalPageCount);
	}
}
