package com.inet.viewer;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JScrollBar;

/**
 * Highlights the given search chunks in the scroll view and scrolls to the first of them.
 */
public class HighlightTextRunnable implements Runnable {

    private final ReportScrollPane           scrollView;
    private final SearchChunk[]              chunks;

    /**
     * Integer.MAX_VALUE serves as the "not set" marker because no real scroll position reaches it.
     */
    private static final int            POSITION_UNKNOWN  = Integer.MAX_VALUE;    // marks a scroll position that is not yet known

    /**
     * Constructor
     * @param scrollView
     * @param chunks
     */
    HighlightTextRunnable(ReportScrollPane scrollView, SearchChunk[] chunks) {
        this.scrollView   = scrollView;
        this.chunks       = chunks;
    }

    /**
     * The lock is static, so only one highlight runs at a time across all scroll views.
     */
    private static final Object TEXTMARK_LOCK = new Object();

    public void run() {
        try {
            synchronized( TEXTMARK_LOCK) { // prevent highlighting two different texts at the same time 
                // This is paired with the finally block, which resets the flag on every exit,
                // including the early returns.
                scrollView.setHighlightIdle( false ); // signal that the next highlight has to wait

                    float zoomFactor = scrollView.getZoomFactor();
                    JScrollBar vScrollBar = scrollView.getVerticalScrollBar();
                    JScrollBar hScrollBar = scrollView.getHorizontalScrollBar();

                    // the highlighted text should be centered on the displayed screen, so we have to 
                    // calculate where the highlighted text is to scroll the views correctly.

                    int selTabIdx = scrollView.getView().getNavigationView().getNavigationTabIndex( SearchView.TAB_SEARCH );
                    // Without a search tab nothing is highlighted; the finally block still
                    // releases the flag.
                    if( selTabIdx == -1 ) {
                        return;
                    }
                    SwingSearchView svs = ( SwingSearchView )scrollView.getView().getSwingNavigationView().getNavigationTab( selTabIdx );

                    // This is an identity check. If another result was selected after this
                    // runnable was queued, this run does nothing.
                    if( svs == null || chunks == svs.getSelectedChunks() ) {

                        // Painting is suspended while the selections are rebuilt and re-enabled
                        // after the loop.
                        scrollView.setLayoutInProgress( true );

                        ArrayList pageViews = scrollView.allPageViews();

                        for( int i = 0; i < pageViews.size(); i++ ) { // clear the old selections of all known pages
                            PageView pV = ( PageView )pageViews.get( i );
                            // All known pages are cleared first, so null chunks simply remove
                            // every highlight.
                            scrollView.clearHighlightArea( pV.getPageNumber() );
                            pV.getSelection().clear();
                        }

                        if( chunks != null ) {
                            // Only the first chunk's page is used, so chunks must be non-empty.
                            // Chunks on other pages find no matching layout.
                            int        pageNumber  = chunks[0].page;
                            PageView pageView = scrollView.findPageView( pageNumber, pageViews );

                            if( pageView != null && chunks != null ) {

                                scrollView.showPage( pageNumber, false );

                                try {
                                    // This waits until the page has been painted before its stored
                                    // text is read. An interrupt is only logged, and the search
                                    // continues.
                                    pageView.waitForPage();
                                } catch( InterruptedException ioe ) {
                                    ViewerUtils.debug( Msg.getMsg( "error.interrupted_text_selection" ) );
                                }

                                int scrollToY = POSITION_UNKNOWN;
                                int scrollToX = POSITION_UNKNOWN;

                                if( pageView.getLoader() == null ) {
                                    return;
                                }

                                MyTextLayout myStrLayout = null;
                                for( Iterator it = pageView.getLoader().storedText.iterator(); it.hasNext(); ) {
                                    myStrLayout = ( MyTextLayout )it.next();
                                    if( myStrLayout.pageNr != pageNumber ) {
                                        continue;
                                    }
                                    for( int i = 0; i < chunks.length; i++ ) {
                                        if( chunks[i].x == myStrLayout.x
                                                && chunks[i].y == myStrLayout.y ) {

                                            // A chunk belongs to a layout only when x and y match
                                            // exactly. startIndex and endIndex are character
                                            // offsets into that layout's string.
                                            Area amt = new Area( myStrLayout.getLogicalHighlightShape( chunks[i].startIndex, chunks[i].endIndex ) );
                                            MyTextLayout stringToBeHighlighted = new MyTextLayout( myStrLayout.getTextLayout(), // part of "real" String
                                                                                    ( AffineTransform )myStrLayout.getTransform().clone(), myStrLayout.x, myStrLayout.y, myStrLayout.pageNr,
                                                                                    myStrLayout.str.substring( chunks[i].startIndex, chunks[i].endIndex ),
                                                                                    myStrLayout.rotGrad, myStrLayout.getGlyphOrientation() );

                                            AffineTransform at = AffineTransform.getTranslateInstance( myStrLayout.x * zoomFactor,
                                                myStrLayout.y * zoomFactor );
                                            // The divisions by 15 in the scroll position below go
                                            // with this scale factor.
                                            at.scale( zoomFactor * 15.0F, zoomFactor * 15.0F ); // scale from page units to the zoomed size
                                            amt.transform( at );

                                            if( myStrLayout.rotGrad != 0 ) { // rotate the whole stuff about the logical baseline
                                                // the exact location of the textlayout's origin
                                                Rectangle bounds = new Rectangle();
                                                bounds.width = (int)( myStrLayout.getAdvance() * zoomFactor );

                                                if( bounds.width == 0 ) {
                                                    // A zero-sized box is clamped to 1 pixel each way.
                                                    bounds.width = 1;
                                                }
                                                bounds.height = (int)( myStrLayout.getAscent() * zoomFactor );

                                                if( bounds.height == 0 ) {
                                                    bounds.height = 1;
                                                }
                                                bounds.x = (int)( myStrLayout.x * zoomFactor );
                                                bounds.y = (int)( myStrLayout.y * zoomFactor - bounds.height + myStrLayout.getDescent() );

                                                float originX = bounds.x;
                                                if( myStrLayout.rotGrad == 180 ) {
                                                    // For 180 degrees the origin moves to the middle of
                                                    // the text. For example, width 40 moves it by 20.
                                                    originX += bounds.width / 2;
                                                }
                                                float originY = bounds.y + bounds.height - myStrLayout.getDescent();
                                                // rotGrad is in degrees and is negated before
                                                // converting. For example, 90 becomes -π/2 radians
                                                // about the baseline origin.
                                                amt.transform( AffineTransform.getRotateInstance( (-(float)myStrLayout.rotGrad) / 180.0F * Math.PI, originX, originY ) );
                                            }

                                            // the first match determines where the view is scrolled to
                                            if( scrollToY == POSITION_UNKNOWN ) {
                                                // The match is centred vertically. For example, top
                                                // 600, visible height 400 and match height 20 give
                                                // 600 - 200 + 10 = 410, using integer division.
                                                scrollToY = amt.getBounds().y / 15 - scrollView.getViewportPanel().getVisibleRect().height / 2 + amt.getBounds().height
                                                        / 15 / 2;
                                                if( scrollView.isContinuous() ) {
                                                    // In continuous view the height of the preceding
                                                    // pages is added. Both cases are capped at the
                                                    // scrollbar maximum.
                                                    scrollToY = Math.min( scrollView.pageTopOffset( pageNumber ) + scrollToY,
                                                            vScrollBar.getMaximum() );
                                                } else {
                                                    scrollToY = Math.min( scrollToY, vScrollBar.getMaximum() );
                                                }

                                                // This adds the page's column offset. For example,
                                                // with 2 pages per row, page 4 is in column 1 and is
                                                // shifted by one scaled page width.
                                                scrollToX = amt.getBounds().x / 15 + ( ( pageNumber - 1 ) % scrollView.getPagesPerView() )
                                                        * scrollView.getPageCellSize().width - scrollView.getViewportPanel().getVisibleRect().width / 2 + amt.getBounds().width / 15
                                                        / 2;
                                            }

                                            // Every matching chunk is highlighted, but only the
                                            // first one decides the scroll target.
                                            pageView.getSelection().add( stringToBeHighlighted );
                                            scrollView.addHighlightArea( amt, pageNumber );

                                        }
                                    }
                                }

                                if( scrollToY != POSITION_UNKNOWN ) { // scroll the view to the first highlighted text
                                    Rectangle bounds = scrollView.getViewportPanel().getVisibleRect();
                                    // The visible rectangle is shifted by the distance from the
                                    // current scrollbar values to the target.
                                    bounds.translate( scrollToX - hScrollBar.getValue(), scrollToY - vScrollBar.getValue() );
                                    int scrollToPage = scrollView.currentPageAt( scrollToX, scrollToY ); // this is the page the view is supposed to go to
                                    scrollView.showPage( scrollToPage, false );
                                    scrollView.setPendingScrollRect( bounds );
                                }
                            }
                        }

                        // lays the pages out again, which scrolls to the highlighted text
                        scrollView.refreshOnEventThread();
                    }

            } // end synchronized( TEXTMARK_LOCK )
        } finally {
            // This runs on every exit from run(), including the early returns and exceptions. The
            // layout flag set for the highlight is cleared here too, otherwise zooms stay blocked.
            scrollView.setLayoutInProgress( false );
            scrollView.setHighlightIdle( true ); // signal that the next highlight can go ahead
        }
    }
}
