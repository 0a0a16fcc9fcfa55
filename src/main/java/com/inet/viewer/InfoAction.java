/*
 * An action that shows the viewer context's info display; it is made active when built.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

class InfoAction extends ViewerAction {

    ReportViewer viewer;

    InfoAction( ReportViewer viewer, String msgKey, String iconName, int id, int group, int order, ActionPool pool ) {
        super( viewer, msgKey, iconName, id, group, order, pool );
        this.viewer = viewer;
        setActive( true );
    }

    public void actionPerformed( ActionEvent e ) {
        viewer.getViewerContext().showInfo();
    }

    /**
     * Left empty, so nothing changes this action's enabled state.
     */
    void updateEnabledStatus() {
        // do nothing, always enabled
    }
}
