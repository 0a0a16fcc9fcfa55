package com.inet.viewer;

import java.util.ArrayList;

/**
 * ReportInfoLoader. Class to load report properties.
 *
 *
 */
public class ReportInfoLoader extends Loader
{
    ReportScrollPane view;

    /**
     * @param view view
     */
    public ReportInfoLoader( ReportScrollPane view )
    {
        this.view = view;
    }

    /**
     * extracts the ReportInfo form the given report data. the method does always a synchron call and does
     * not have an own thread. After the call the informations are available.
     */
    public void extractReportInfo()
    {
        // Runs on the calling thread. When it returns, the view has received the ReportInfo if
        // token 5 was read.
        readTokens();
    }

    /**
     * Loads the informations from the report.
     *
     * @param token report token
     * @return true to continue
     */
    protected boolean load( int token )
    {
        switch( token )
        {
            case 5:
                ReportInfo info = new ReportInfo();
                // Each bit sets one flag. For example, mask 0x06 enables printing and the
                // clipboard and leaves all other flags false.
                int mask = readInt();
                info.isFormPrint = (mask & 0x01) > 0;
                info.isPrintingEnabled = (mask & 0x02) > 0;
                info.isClipboardEnabled = (mask & 0x04) > 0;
                info.isExportEnabled = (mask & 0x08) > 0;
                info.isGroupTreeVisible = (mask & 0x10) > 0;
                info.isFontScaling = (mask & 0x20) > 0;
                info.isUserPageFormat = (mask & 0x40) > 0;

                int formatCount = readInt();
                info.formats = new ArrayList( formatCount );
                for( int i = 0; i < formatCount; i++ )
                {
                    info.formats.add( readString() );
                }

                info.title = readString();
                info.fileName = readString();

                // stop reading
                view.applyRenderState( info );
                // Returning false stops readTokens after the first token 5, so no later tokens are
                // read.
                return false;
        }
        return true;
    }

}
