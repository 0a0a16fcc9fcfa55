package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * Specialized actions for navigation in the report. Those actions have 2 different functionallities:
 * 1. navigate to a certain page
 * 2. (de)activate the action
 */
class NavigationAction extends ViewerAction {

    /**
     * Create a specific page navigation action.
     */
    NavigationAction(ReportViewer rv, String msgKey, String iconName, int id,
                    int group, int order, ActionPool pool) {

        super(rv, msgKey, iconName, id, group, order, pool);
    }

    /**
     * Navigate to the requested page
     * 
     * @param event the triggering action event
     */
    public void actionPerformed(ActionEvent event) {
        if (currentReportView == null) {
            return;
        }

        switch (getActionID()) {
        // The action IDs 3 to 6 must match the IDs given to these actions when they are created.
        case 3: //go to actual first page
            currentReportView.goToPage(1);
            break;
        case 4: // Go to the prior Page
            currentReportView.prevPage();
            break;
        case 5: // Go to the next Page
            currentReportView.nextPage();
            break;
        case 6: // Go the last Page
            currentReportView.goToLastPage();
            break;
        }

        updateEnabledStatus(); // adapt for enabling/disabling actions
    }

    /**
     * Updates the enable status of the action. The desission about enabling/disabling of a button is
     * made on the loading status of the report view, on the current page and on the total page count.
     */
    void updateEnabledStatus() {
        if (currentReportView != null) {
            int currentPage = currentReportView.getCurrentPage();
            boolean unlimited = currentReportView.getTotalPages() == Integer.MAX_VALUE;
            // Assumes the view is a SwingReportView; any other ReportView throws a
            // ClassCastException.
            boolean maxPageReached = ((SwingReportView)currentReportView).getReportPane().updateAtEnd();
            int status = ((SwingReportView)currentReportView).getLoadingStatus();
            
            // Loading status 0 disables every navigation action.
            if(status == 0) {
                setActive(false);
            } else {
                switch (getActionID()) {
                    case 3: 
                    case 4: 
                        setActive(currentPage > 1);
                        break;
                    case 5: 
                        // With an unlimited page count (Integer.MAX_VALUE), "next" stays enabled
                        // only while status is 1 and the bottom has not been reached.
                        setActive(!maxPageReached && (status == 1 || !unlimited));
                        break;
                    case 6: 
                        // "Last page" needs a known page count, so it is off while the total is
                        // unlimited.
                        setActive(!maxPageReached && !unlimited);
                        break;
                }
            }
            
        } else {
            setActive(false);
        }
    }

}
