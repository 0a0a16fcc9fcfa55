package com.inet.viewer;

/**
 * SearchProgress
 *
 */
public class SearchProgress extends Progress
{
    private final SearchLoader searchLoader;
    private final SearchView searchView;

    /**
     * Creates a Progress bar as Thread
     *
     * @param parent  the report view
     * @param searchView the view
     * @param phrase  the search phrase
     * @param startPage the start page
     * @param flags the flags
     */
    public SearchProgress( ReportView parent, SearchView searchView, String phrase, int startPage, int flags)
    {
        super( parent, 3 );
        this.searchView = searchView;
        setIndeterminate( true );
        searchLoader = new SearchLoader( searchView, phrase, startPage, flags );
    }

    public void cancel()
    {
        // The loader flag is set first, so an exception caused by the interrupt below is not
        // reported to the search view.
        searchLoader.cancel();
        setStatus( 3 );
        searchView.cancelSearch();
        currentThread.interrupt();
    }

    public String getName()
    {
        return "Search";
    }

    public void run()
    {
        setTotalProgress( 1 );

        Throwable throwErr = null;

        try
        {
            searchLoader.run();
        }
        catch( Throwable t )
        {
            // After a cancel, the error is not shown and the search is not canceled a second time.
            // The status still becomes 4.
            if( !searchLoader.isCanceled() )
            {
                searchView.showError( t );
                searchView.cancelSearch();
            }
            throwErr = t;
        }

        if( throwErr != null )
        {
            setErrorMessage( throwErr.getMessage() );
            setStatus( 4 );
        }
        else if( !searchLoader.isCanceled() )
        {
            // Status 2 is set only when there was no error and no cancel.
            setStatus( 2 );
        }
    }
}
