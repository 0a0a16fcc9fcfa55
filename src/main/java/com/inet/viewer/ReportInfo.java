package com.inet.viewer;

import java.util.ArrayList;

/**
 * ReportInfo report viewer properties
 *
 */
public class ReportInfo
{
    /** true if user can change the page format */
    public boolean isUserPageFormat;

    /** true if given report is an form in print technics */
    public boolean isFormPrint;

    /** true if the printing is enabled */
    public boolean isPrintingEnabled;

    /** true if the clipboard is allowed */
    public boolean isClipboardEnabled;

    /** true if the export is enabled */
    public boolean isExportEnabled;

    /** true if the group tree should be visible */
    public boolean isGroupTreeVisible;

    /** true if font scaling is enabled */
    public boolean isFontScaling;

    /** the format names read from the report */
    public ArrayList formats;

    /** for Swing the document title */
    public String title;

    /** for Swing the document filename */
    public String fileName;
}
