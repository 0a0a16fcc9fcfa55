/*
 * Turns one search hit into display text. The context and matched text are HTML-encoded and joined
 * into a snippet with the match in bold, and the page is taken from the chunks. toString returns
 * that snippet.
 */
package com.inet.viewer;

/**
 * SearchResult. Result of an search.
 *
 *
 */
class SearchResult
{
    /** List of Chunks*/
    SearchChunk[] chunks;

    private final static String HTML_BEG = "<html>...";//$NON-NLS-1$
    private final static String SPACE_B = " <b>";//$NON-NLS-1$
    private final static String ENDB_SPACE = "</b> ";//$NON-NLS-1$
    private final static String HTML_END = "...</html>";//$NON-NLS-1$
    private final static String INVALID = "<html>&lt;invalid result&gt;</html>"; //$NON-NLS-1$

    /**
     * The page kept when the chunks array is null or empty.
     */
    private final static int PAGE_INVALID = -1;

    final String preContext;

    final String result;

    final String postContext;

    final String htmlText;

    final int page;

    SearchResult( String preContext, String result, String postContext, SearchChunk[] chunks )
    {
        this.chunks = chunks;

        this.preContext = ViewerUtils.encodeHTML( preContext );
        this.result = ViewerUtils.encodeHTML( result );
        this.postContext = ViewerUtils.encodeHTML( postContext );

        // A null chunks array gives the INVALID text. An empty array still builds the snippet but
        // keeps page at -1.
        if( chunks != null )
        {
            if( chunks.length > 0 )
            {
                // Only the first chunk's page is read; it stands for the whole result.
                page = chunks[0].page;
            }
            else
            {
                page = PAGE_INVALID;
            }

            // With encoded parts pre, res and post, this yields "<html>...pre <b>res</b>
            // post...</html>".
            htmlText = new StringBuffer( HTML_BEG ).append( this.preContext ).append( SPACE_B ).append( this.result ).append( ENDB_SPACE ).append( this.postContext ).append( HTML_END ).toString();
        }
        else
        {
            htmlText = INVALID;
            page = PAGE_INVALID;
        }
    }

    /**
    * 
    * @return the text
    */
    public String toString()
    {
        return htmlText;
    }
}
