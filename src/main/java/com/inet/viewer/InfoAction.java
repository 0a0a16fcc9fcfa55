package com.inet.viewer;

import java.awt.event.ActionEvent;

class InfoAction extends ViewerAction {

    ReportViewer viewer;

    InfoAction( ReportViewer viewer, String name, String tooltip, int modifiers, int keyCode, int type, ActionPool pool ) {
        super( viewer, name, tooltip, modifiers, keyCode, type, pool );
        this.viewer = viewer;
        // The action is active from construction on.
        setActive( true );
    }

    public void actionPerformed( ActionEvent e ) {
        viewer.getViewerContext().showInfo();
    }

    /**
     * The enabled state never changes, so there is nothing to update.
     */
    void updateEnabledStatus() {
        // do nothing, always enabled
    }
}
