package com.inet.viewer;

/**
 * SearchChunk. A found element.
 *
 *
 */
class SearchChunk
{
    /**
     * the start index
     */
    final int startIndex;

    /**
     * the end index
     */
    final int endIndex;

    /**
     * the x position
     */
    final int x;

    /**
     * the y position
     */
    final int y;

    /**
     * Page number
     */
    final int page;

    /**
     * Creates an chunk
     *
     * @param startIndex index
     * @param endIndex   index
     * @param x          x position
     * @param y          y position
     * @param page       page number
     */
    public SearchChunk( int startIndex, int endIndex, int x, int y, int page )
    {
        // Values are stored unchecked. All chunks built from one search result token carry that
        // token's page.
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.x = x;
        this.y = y;
        this.page = page;
    }
}
