package com.inet.viewer;

import java.awt.Component;
import java.net.MalformedURLException;
import java.util.Properties;

/**
 * The environment of the viewer: it shows dialogs, errors, messages and documents for the viewer
 * and starts export and print.
 */
public interface ViewerContext {

    /**
     * Shows the dialog with the versions of the viewer and the server.
     */
    void showInfo();

    /**
     * Shows an error to the user.
     * @param e the error
     * @param viewerView the report view or viewer the error comes from
     */
    void showError( Throwable e, Object viewerView );

    /**
     * Asks for the export options and exports the report of the view.
     * @param view the report view
     * @return the running export, or null if the user canceled
     */
    ExportProgress export( ReportView view );

    /**
     * Asks for the print options and prints the report of the view.
     * @param view the report view
     * @return the running print, or null if the user canceled
     */
    Progress print( ReportView view );

    /**
     * Shows a message in the status bar of the view.
     * @param view the report view
     * @param message the message
     * @param isError true if the message tells of an error
     */
    void showStatusMessage( ReportView view, String message, boolean isError );

    /**
     * Opens a URL in a browser.
     * @param url the URL without query
     * @param props the query parameters, can be null
     * @throws MalformedURLException if the URL is not valid
     */
    void showUrl( String url, Properties props ) throws MalformedURLException;

    /**
     * Asks the user for the values of the prompts.
     * @param prompts the prompts of the report
     * @param renderData the report that needs the values
     * @return false if the user canceled
     */
    boolean showPrompts( PromptData[] prompts, RenderData renderData );

    /**
     * Opens the help page.
     * @param key the topic of the help
     * @param comp the component the help is asked for
     */
    void showHelp( String key, Component comp );
}
