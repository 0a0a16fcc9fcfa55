package com.inet.viewer.exportdlg;

import java.util.Properties;

/**
 * A dialog that asks the user for the options of an export: the format and the target file.
 */
public interface ExportDialog {

    /**
     * Status of a dialog that the user confirmed.
     */
    int STATUS_OK = 100;

    /**
     * Status of a dialog that the user canceled or closed.
     */
    int STATUS_CANCELED = 200;

    /**
     * @return {@link #STATUS_OK} or {@link #STATUS_CANCELED}
     */
    int getStatus();

    /**
     * Returns the options the user chose: "export_fmt" the format and "file" the path of the
     * target file.
     * 
     * @return the export properties
     */
    Properties getExportProperties();
}
