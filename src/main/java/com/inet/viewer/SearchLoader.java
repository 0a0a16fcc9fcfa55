package com.inet.viewer;

/**
 * Searches the results loads by requests
 *
 */
class SearchLoader extends Loader
{
    /**
     * the search view component
     */
    private SearchView searchView;

    /**
     * the search phrase
     */
    String phrase;
    /**
     * the start page
     */
    int startPage;

    /**
     * the flags
     */
    int flags;

    /**
     * flag for WHOLE_WORD
     */
    final static int WHOLE_WORD = 1;
    /**
     * flag for CASE_SENSITIVE
     */
    final static int CASE_SENSITIVE = 2;
    /**
     * flag for REGULAR_EXPRESSION
     */
    final static int REGULAR_EXPRESSION = 4;

    private volatile boolean isCanceled;

    /**
     * Creates a SearchLoader
     *
     * @param searchView view
     * @param phrase     search phrase
     * @param startPage  start page
     * @param flags      flags
     */
    public SearchLoader( SearchView searchView, String phrase, int startPage, int flags )
    {
        this.searchView = searchView;
        this.phrase = phrase;
        this.startPage = startPage;
        this.flags = flags;
    }

    public void run()
    {
        // The search response is stored in data before readTokens parses it.
        data = searchView.getReportData().search( phrase, startPage, flags );
        readTokens();
    }

    /**
     * load the search result
     *
     * @param token token
     * @return continue loading or canceled
     */
    protected boolean load( int token )
    {
        // After cancel, the next token ends the reading. Results already passed to the view stay
        // there.
        if( isCanceled )
        {
            return false;
        }
        switch( token )
        {
            case 50:
            {
                int page = readInt();
                String preContext = readString();
                String result = readString();
                String postContext = readString();
                int chunkCount = readInt();
                SearchChunk[] chunks = new SearchChunk[chunkCount];
                // Also stops at the end of the current token's bytes. A short token leaves the
                // remaining entries of chunks null.
                for( int i = 0; offset < oldOffset + tokenSize && i < chunkCount; i++ )
                {
                    int startIndex = readInt();
                    int endIndex = readInt();
                    int x = readInt();
                    int y = readInt();
                    chunks[i] = new SearchChunk( startIndex, endIndex, x, y, page );
                }
                searchView.addSearchResult( preContext, result, postContext, chunks );
                break;
            }

            case 51:
            {
                int lastPage = readInt();
                long timestamp = read8ByteLong();
                searchView.endSearch( lastPage, timestamp );
                break;
            }
        }
        // The base class decides whether reading continues, also for the tokens handled here.
        return super.load( token );
    }

    /**
     * cancel the search
     */
    void cancel()
    {
        isCanceled = true;
    }

    boolean isCanceled()
    {
        return isCanceled;
    }
}
