/*
 * Scans one page's token stream, collects every drawn string with its transformed position and
 * font size, and writes one result record to the shared output stream for each occurrence of the
 * search phrase. Parsing goes through load, the Loader callback that receives the page's tokens
 * during readTokens; it fills the font size table, the transform table, the page timestamp and the
 * hit set. search must then be called once: it orders the hits, splits them into word tokens and
 * matches them, through matchToken and wildcardMatch for wildcard phrases or highlightRegex for a
 * regex phrase. writeResult writes every record and counts it in searchCount.
 */
package com.inet.viewer.archive.search;

import com.inet.annotations.InternalApi;
import com.inet.viewer.Loader;
import com.inet.viewer.ViewerException;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal class for searching on a single page stream.
 */
@InternalApi
public class SearchReader extends Loader
{
    private static final int TRAILING_CONTEXT_MAX = 20;

    /**
     * Font sizes in the order the font table lists them, so the index read for TOKEN_SETCURRFONT
     * selects an entry directly.
     */
    private ArrayList<Integer> fontSizes = new ArrayList<Integer>();

    /**
     * Ordered by PositionComparator, so iteration runs top to bottom and left to right; a hit that
     * compares equal to one already held is not added.
     */
    private Collection<SearchHit> hits = new TreeSet<SearchHit>( new PositionComparator() );

    private SearchHit[] hitArray;

    private long timestamp;

    /**
     * All hits' word tokens, flattened in hit order; hit.firstTokenIndex and hit.endTokenIndex
     * delimit each hit's slice.
     */
    private ArrayList tokens = new ArrayList();

    /**
     * Parallel to tokens: each entry is the tokenizer position just after that token, i.e. its end
     * index within the hit text.
     */
    private ArrayList tokenOffsets = new ArrayList();

    private final int pageNumber;

    private final boolean caseSensitive;

    private final boolean regex;

    private final String[] phraseTokens;

    private int searchCount;

    private final Hashtable<Integer, AffineTransform> transforms = new Hashtable<Integer, AffineTransform>();

    private AffineTransform currentTransform;

    private Integer transformKey = new Integer( 0 );

    /**
     * Index of the phrase token the next matched word must satisfy; zero means no partial match is
     * in progress.
     */
    private int tokenIndex;

    /**
     * Index in hitArray of the hit where the current match began.
     */
    private int firstHitIndex;

    private int currentFontSize;

    private final MemoryStream output;

    /**
     * Create a reader for a single page
     *
     * @param xmlPage      The byte array with page data
     * @param phraseTokens the split phrase tokens
     * @param pageNumber   The page number to start the search
     * @param searchOptions     the options for the search
     * @param output       the stream that writes the search result
     */
    public SearchReader( byte[] xmlPage, String[] phraseTokens, int pageNumber, int searchOptions, MemoryStream output )
    {
        // data is the Loader field holding the bytes that readTokens parses.
        this.data = xmlPage;
        this.phraseTokens = phraseTokens;
        this.pageNumber = pageNumber;
        // Only bit 2 (case) and bit 4 (regex) are read here; exact versus prefix matching is
        // already encoded as '*' wildcards inside phraseTokens.
        this.caseSensitive = ( searchOptions & 2 ) == 2;
        this.regex = ( searchOptions & 4 ) == 4;
        this.output = output;
        // An identity transform stored under key 0, so DISPOSE and a select of key 0 have a
        // transform to return to.
        this.currentTransform = AffineTransform.getTranslateInstance( 0, 0 );
        transforms.put( new Integer( 0 ), currentTransform );
    }

    /**
     * @return the count of how many hits where found.
     */
    protected int getSearchCount() {
        return searchCount;
    }

    /**
     * Do search for text at recorded page, offsets is to be searched.
     *
     * @throws ViewerException if load or save of data has errors
     */
    protected void search() throws ViewerException
    {
        // After this, hits holds the text records that load collected while the page tokens were
        // read.
        readTokens();

        hitArray = new SearchHit[hits.size()];

        hits.toArray( hitArray );

        // From here on load must not run again, because it would add to a null collection.
        hits = null; // free memory

        if( regex ) {
            highlightRegex();
            return;
        }

        for( int i = 0; i < hitArray.length; i++ )
        {
            tokenizeHit( hitArray[i] );
        }

        for( int h = 0; h < hitArray.length; h++ )
        {
            SearchHit hit = hitArray[h];
            // A full match or a broken partial match makes matchToken return true; the offsets of
            // every hit from firstHitIndex to h are then reset and scanning restarts at the first
            // matched token, which the loop's i++ skips, so the search resumes one word after
            // where the last attempt began.
            for( int i = hit.firstTokenIndex; i < hit.endTokenIndex; i++ )
            {
                if( matchToken( i, hit, h ) )
                {
                    for( int j = firstHitIndex; j <= h; j++ )
                    {
                        hitArray[j].startOffset = -1;
                    }

                    h = firstHitIndex;
                    hit = hitArray[h];
                    i = hit.firstMatchToken;
                }
            }
        }
    }

    /**
     * Joins all hit texts without separators and remembers each hit's [start, end) range in the
     * joined text. The map is keyed by hit identity, as SearchHit does not override equals.
     */
    private void highlightRegex() throws ViewerException {
        StringBuilder text = new StringBuilder();
        Map<SearchHit, int[]> startStopMap = new HashMap<>();
        int index = 0;
        for( int i = 0; i < hitArray.length; i++ )
        {
            SearchHit hit = hitArray[i];
            tokenizeHit( hit );
            text.append( hit.text );
            startStopMap.put( hit, new int[]{ index, index + hit.text.length() } );
            index += hit.text.length();
        }
        Matcher matcher = Pattern.compile( phraseTokens[0] ).matcher( text );
        while ( matcher.find() ) {
            firstHitIndex = -1;
            int lastHitIndex = -1;
            index = 0;
            for ( SearchHit hit : hitArray ) {
                int[] startStop = startStopMap.get( hit );
                // A hit takes part if it contains the match start, contains the match end, or lies
                // wholly inside the match. Example: hits "Hello " (0-6) and "World" (6-11) with a
                // match at 3-8 give offsets 3-6 in the first hit and 0-2 in the second.
                if( ( startStop[1] > matcher.start() && startStop[0] <= matcher.start() ) ||
                    ( startStop[1] >= matcher.end() && startStop[0] < matcher.end() ) ||
                    ( startStop[1] <= matcher.end() && startStop[0] >= matcher.start() )) {
                    hit.startOffset = matcher.start() - startStop[0];
                    if( hit.startOffset < 0 ) {
                        hit.startOffset = 0;
                    }
                    hit.endOffset = matcher.end() - startStop[0];
                    if( hit.endOffset > hit.text.length() ) {
                        hit.endOffset = hit.text.length();
                    }

                    if ( firstHitIndex < 0 ) {
                        firstHitIndex = index;
                    }
                    lastHitIndex = index;
                }
                index++;
            }
            // Each regex match produces one record spanning the first through the last overlapping
            // hit.
            writeResult( firstHitIndex, lastHitIndex );
        }
    }

    final long getTimestamp()
    {
        return timestamp;
    }

    @Override
    protected boolean load( int tokenCode ) throws ViewerException {
        String text;
        SearchHit hit;
        switch( tokenCode )
        {
            case MemoryReader.TOKEN_FONTS: //__token4xId
                // Entries are read until the token's data is used up; each entry's declared length
                // moves offset to the next entry, whatever fields were actually read.
                while( offset < oldOffset+tokenSize )
                {
                    readInt(); // popLength @4I
                    int length = readInt(); // size @4I
                    int startOfTokenData = offset;
                    readString(); // name @1S
                    readInt();  // xfd @4I
                    int fontSize = readInt(); // fontSize @4I
                    fontSizes.add( new Integer( fontSize ) );
                    offset = startOfTokenData+length;
                }
                break;

            case MemoryReader.TOKEN_DRAW_STRING: //__token1ixdtx
                // Ascent, descent and the two skipped ints are read only to advance past them;
                // only the position and the text are kept.
                int left = readTwip();
                int top = readTwip();
                readInt();
                readInt();
                int ascent = readTwip();
                int descent = readTwip();
                text = readString();

                hit = new SearchHit();
                hit.text = text;
                hit.fontSize = currentFontSize;
                Point p = new Point( left , top );
                // Point stores the transformed coordinates back as ints, rounding them.
                currentTransform.transform( p, p );
                hit.left = p.x;
                hit.top = p.y;

                // -1 marks a hit in which no phrase token has matched yet; matchToken relies on
                // it.
                hit.startOffset = -1;
                hits.add( hit );
               break;

            case 110: //__token54xdtx
                float xpos = readFloat();
                float ypos = readFloat();
                float xadv = readFloat();
                text = readString();

                hit = new SearchHit();
                hit.text = text;
                hit.fontSize = currentFontSize;
                Point2D p2 = new Point2D.Float( xpos, ypos );
                currentTransform.transform( p2, p2 );
                hit.left = (int)p2.getX();
                // The float position is truncated to int by the casts.
                hit.top = (int)p2.getY();

                hit.startOffset = -1;
                hits.add( hit );
                break;

            case MemoryReader.TOKEN_SETCURRFONT: //__tokenxPg
                int fontIndex = readInt();
                // A text hit takes the most recent font size; before any font is set it is 0.
                currentFontSize = fontSizes.get( fontIndex ).intValue();
                break;

            case MemoryReader.TOKEN_PAGE_INFO: //__token29xDoc
                readInt(); //langResId @4I
                readInt(); //stdPgWd @4I
                readInt(); //currentPgWd @4I
                readInt(); //stdPgHt @4I
                readInt(); //currentPgHt @4I
                readInt(); //xfd @4I
                readInt(); //pageNum @4I
                readInt(); //status @4I
                // Only the last-update timestamp is kept; the eight ints before it are skipped.
                timestamp = read8ByteLong(); //timeLastUpd @8L
                break;

            case MemoryReader.TOKEN_CREATE: //__tokenxPushTransform
                int key = readInt();
                transformKey = new Integer( key );
                // The copy becomes current under the new key, so later changes leave the
                // previously current transform unchanged.
                currentTransform = (AffineTransform)currentTransform.clone();
                transforms.put( transformKey, currentTransform );
                break;

            case MemoryReader.TOKEN_SET_TRANSFORM: //__token12xTransform
                currentTransform = readTransform();
                // Replaces the transform stored under the current key, not only the working one.
                transforms.put( transformKey, currentTransform );
                break;

            case MemoryReader.TOKEN_TRANSFORM: //__token15xModifyTransform
                AffineTransform modifyTransform = readTransform();
                // Changes the current transform in place; since the table holds the same object,
                // the stored entry changes too.
                concatenateTransform( modifyTransform );
                break;

            case MemoryReader.TOKEN_DISPOSE: //__tokenxPopTransform
                // Drops the current key and falls back to the base transform under key 0.
                transforms.remove( transformKey );
                selectTransform( 0 );
                break;

            case MemoryReader.TOKEN_CHANGE_GRAPHICS: //__token5xSelectTransform
                int selectKey = readInt();
                selectTransform( selectKey );
                break;
        } // switch
        return true;
    }

    private void selectTransform( int key )
    {
        transformKey = new Integer( key );
        currentTransform = transforms.get( transformKey );
    }

    private void concatenateTransform( AffineTransform modifyTransform )
    {
        currentTransform.concatenate( modifyTransform );
    }

    private final void tokenizeHit( SearchHit hit )
    {
        // Appends this hit's words to the shared tokens list and records the slice they occupy, so
        // hits must be tokenized in hitArray order.
        hit.firstTokenIndex = tokens.size();

        Tokenizer tokenizer = new Tokenizer( hit.text );
        String token = tokenizer.nextToken();
        while( token != null )
        {
            tokens.add( token );
            tokenOffsets.add( new Integer( tokenizer.getPosition() ) );
            token = tokenizer.nextToken();
        }

        hit.endTokenIndex = tokens.size();
    }

    private final boolean matchToken( int index, SearchHit hit, int hitIndex )
    {
        String token = (String)tokens.get( index );
        // The word is compared with the phrase token expected next, so a multi-word phrase has to
        // match consecutive words, possibly across hits.
        if( match( token, phraseTokens[tokenIndex] ) )
        {
            if( tokenIndex == 0 )
            {
                firstHitIndex = hitIndex;
            }
            tokenIndex++;
            int offset = ( (Integer)tokenOffsets.get( index ) ).intValue();

            if( hit.startOffset == -1 )
            {
                hit.firstMatchToken = index;
                // The token includes its trailing separators, so its end position minus its length
                // gives its start. For "foo, bar" the first token is "foo, " ending at 5, giving
                // start 0 and end 0 + "foo,".length() = 4.
                hit.startOffset = offset - token.length();
            }
            hit.endOffset = offset - token.length() + token.trim().length();

            hit.lastMatchToken = index;

            if( tokenIndex < phraseTokens.length )
            {
                return false;
            }
            else
            {
                // The full phrase matched; the code then falls through to reset tokenIndex and
                // return true so the caller restarts scanning.
                writeResult( firstHitIndex, hitIndex );
            }
        }

        // Reached after a complete match or when a later phrase token failed; returning true makes
        // the caller clear the partial offsets and resume.
        if( tokenIndex > 0 )
        {
            tokenIndex = 0;
            return true;
        }
        return false;
    }

    private final void writeResult( int first, int last )
    {
        // count counts only hits that own at least one token; the same test picks which hits get
        // position entries below.
        searchCount++;

        int count = 0;
        StringBuffer text = new StringBuffer();
        StringBuffer leadingContext = new StringBuffer();
        StringBuffer trailingContext = new StringBuffer();

        for( int h = first; h <= last; h++ )
        {
            SearchHit hit = hitArray[h];
            if( hit.firstTokenIndex < hit.endTokenIndex )
            {
                count++;

                // Regex records join the matched slices directly, keep all text before the match
                // in the first hit as leading context, and keep at most TRAILING_CONTEXT_MAX
                // characters after it in the last hit.
                if( regex ) {
                    text.append( hit.text.substring( hit.startOffset, hit.endOffset ) );
                    if( h == first && hit.startOffset > 0 ) {
                        leadingContext.append( hit.text.substring( 0, hit.startOffset ) );
                    }

                    if( h == last && hit.endOffset < hit.text.length() ) {
                        String trailingPart = hit.text.substring( hit.endOffset, hit.text.length() );
                        if( trailingPart.length() > TRAILING_CONTEXT_MAX ) {
                            trailingPart = trailingPart.substring( 0, TRAILING_CONTEXT_MAX );
                        }
                        trailingContext.append( trailingPart );
                    }
                } else {
                    if( text.length() > 0 )
                    {
                        text.append( ' ' );
                    }

                    text.append( hit.text.substring( hit.startOffset, hit.endOffset ) );

                    if( h == first && hit.firstMatchToken > 0 )
                    {
                        // Leading context is the single word before the match, which may belong to
                        // the previous hit because tokens spans all hits.
                        leadingContext.append( (String)tokens.get( hit.firstMatchToken - 1 ) );
                    }

                    if( h == last )
                    {
                        // Words after the match are appended until the context reaches
                        // TRAILING_CONTEXT_MAX characters or the words run out; crossing into the
                        // next hit's words inserts a space, since words keep their own separators
                        // only within a hit.
                        for( int t = hit.lastMatchToken + 1; trailingContext.length() < TRAILING_CONTEXT_MAX && t < tokens.size(); t++ )
                        {
                            if( hit.endTokenIndex <= t )
                            {
                                if( trailingContext.length() > 0 )
                                {
                                    trailingContext.append( ' ' );
                                }
                                hit = hitArray[++h];
                            }
                            trailingContext.append( (String)tokens.get( t ) );
                        }
                    }
                }
            }
        }

        // Tag 50 marks a hit record, distinct from the 51 record SearchHandler.writeFinish closes
        // the stream with; offset lets writeSize fill in the body length afterwards.
        output.writeInt( 50 );
        int offset = output.size();
        output.writeInt( pageNumber );
        output.writeStringBuffer( leadingContext );
        output.writeString( text.toString() );
        output.writeStringBuffer( trailingContext );
        output.writeInt( count );
        // One offset and position entry per counted hit, in the same order and number as count.
        for( int h = first; h <= last; h++ )
        {
            SearchHit hit = hitArray[h];
            if( hit.firstTokenIndex < hit.endTokenIndex )
            {
                output.writeInt( hit.startOffset );
                output.writeInt( hit.endOffset );
                output.writeInt( hit.left );
                output.writeInt( hit.top );
            }
        }
        output.writeSize( offset, output.size() - offset );
    }

    protected boolean match( String s, String tokenToCompare )
    {
        s = s.trim();
        if( !caseSensitive )
        {
            // The phrase was uppercased by SearchHandler in the same case, so both sides compare
            // in upper case.
            s = s.toUpperCase();
        }
        if( regex ) {
            return Pattern.matches( tokenToCompare, s ) || Pattern.matches( tokenToCompare, stripTrailingPunctuation( s ) );
        } else {
            // A second attempt without trailing punctuation lets "FOO," match the token "FOO".
            return wildcardMatch( s, tokenToCompare ) || wildcardMatch( stripTrailingPunctuation( s ), tokenToCompare );
        }
    }

    private final String stripTrailingPunctuation( String s ) {
        // Walks back over non letter or digit characters; a string of punctuation only becomes
        // empty.
        int lastLetterIndex = s.length();
        while( lastLetterIndex > 0 && !Character.isLetterOrDigit( s.charAt( lastLetterIndex - 1 ) ) )
        {
            lastLetterIndex--;
        }
        return s.substring( 0, lastLetterIndex );
    }

    static class SearchHit
    {
        /**
         * Fields filled by load: text, fontSize, left, top. The token and match fields are set
         * during search.
         */
        private String text;

        private int fontSize;

        private int left;

        private int top;

        private int firstTokenIndex;

        private int endTokenIndex;

        private int firstMatchToken;

        private int lastMatchToken;

        private int startOffset;

        private int endOffset;
    }

    static class PositionComparator implements Comparator
    {
        @Override
        public int compare( Object o1, Object o2 )
        {
            SearchHit h1 = (SearchHit)o1;
            SearchHit h2 = (SearchHit)o2;
            // fontSize holds the size of the hit's font (16 selects a record of the font table 10), so
            // tops within half the mean font size count as the same line and are ordered by left.
            int tolerance = ( h1.fontSize + h2.fontSize ) / 4;
            if( h1.top < h2.top - tolerance )
            {
                return -1;
            }
            if( h1.top > h2.top + tolerance )
            {
                return 1;
            }
            if( h1.left < h2.left )
            {
                return -1;
            }
            if( h1.left > h2.left )
            {
                return 1;
            }
            return 0;
        }
    }

    public static class Tokenizer
    {
        /**
         * Word characters are letters, digits, '*' and '?'; every token keeps the separators that
         * follow it, so token positions map straight back into the source string.
         */
        private final char[] chars;

        private int position;

        public Tokenizer( String s )
        {
            chars = s.toCharArray();
        }

        public String nextToken()
        {
            int startOffset = position;
            boolean charFound = false;
            boolean spacesFound = false;

            while( position < chars.length )
            {
                char c = chars[position];
                if( Character.isLetterOrDigit( c ) || c == '*' || c == '?' )
                {
                    // a word character after a separator starts the next token
                    if( charFound )
                    {
                        return new String( chars, startOffset, position - startOffset );
                    }
                }
                else if( c == ' ' )
                {
                    // Spaces before any content are skipped by moving the token start forward, so
                    // tokens never begin with a space.
                    if( position > startOffset )
                    {
                        spacesFound = true;
                        charFound = true;
                    }
                    else
                    {
                        startOffset++;
                    }
                }
                else
                {
                    // Punctuation after a space begins a new token: "a - b" gives "a ", "- " and
                    // "b".
                    if( spacesFound )
                    {
                        return new String( chars, startOffset, position - startOffset );
                    }
                    else
                    {
                        charFound = true;
                    }
                }

                position++;
            }

            if( startOffset < position )
            {
                return new String( chars, startOffset, position - startOffset );
            }

            return null;
        }

        /**
         * The end index of the token last returned, used as its offset in tokenOffsets.
         */
        int getPosition()
        {
            return position;
        }
    }

    /**
     * '*' matches any run of characters, including none, and '?' matches any single character; an
     * empty pattern never matches.
     */
    private static Boolean wildcardMatch( String text, String pattern )
    {
        if( pattern.length() == 0 )
        {
            return false;
        }
        char[] textChars = text.toCharArray();
        char[] patternChars = pattern.toCharArray();

        int tIndex = 0;
        int pIndex = 0;
        boolean anysequenceMode = false;

        char token;

        // Walk pattern
        walk: while( pIndex < patternChars.length && ( tIndex < textChars.length ) )
        {
            // walk pattern
            token = patternChars[pIndex++];
            switch( token )
            {
                default:
                    // After a '*', the text is searched for this literal, then the following
                    // pattern characters are matched greedily; a literal mismatch, or text left
                    // over once the pattern ends, restarts the walk at this literal one text
                    // position further on.
                    if( anysequenceMode )
                    {
                        // Let's look where we can continue
                        while( tIndex < textChars.length && textChars[tIndex] != token )
                        {
                            tIndex++;
                        }
                        if( tIndex >= textChars.length )
                        {
                            return false;
                        }
                        int last_matched_pIndex = pIndex - 1;
                        int last_matched_tIndex = tIndex;
                        tIndex++;
                        while( pIndex < patternChars.length && tIndex < textChars.length )
                        {
                            token = patternChars[pIndex++];
                            if( textChars[tIndex] == token )
                            {
                                tIndex++;
                                continue;
                            }
                            if( token != '*' && token != '?' )
                            {
                                // Correct letter but following pattern fails
                                pIndex = last_matched_pIndex;
                                tIndex = last_matched_tIndex + 1;
                                continue walk;
                            }
                            // A wildcard stops the greedy run; stepping back lets the outer walk
                            // handle it.
                            pIndex--;
                            break;
                        }
                        if( pIndex == patternChars.length && tIndex < textChars.length )
                        {
                            // Text is left after the pattern, so the letter is looked for further on
                            pIndex = last_matched_pIndex;
                            tIndex = last_matched_tIndex + 1;
                            continue walk;
                        }
                        // Example: "*OO*" against "FOO": '*' sets the mode, the 'O' search stops
                        // at index 1, the second 'O' matches index 2, and the text is used up with
                        // only the final '*' left.
                        anysequenceMode = false;
                        break;
                    }
                    else if( textChars[tIndex] != token )
                    {
                        return false;
                    }
                    tIndex++;
                    break;
                case '*':
                    anysequenceMode = true;
                    break;
                case '?':
                    // single any character mode.
                    tIndex++;
                    break;
            }
        }

        // Only trailing '*' may remain in the pattern
        while( patternChars.length > pIndex )
        {
            token = patternChars[pIndex++];
            if( token != '*' )
            {
                return false;
            }
        }
        // Unmatched text is accepted only when the pattern ended in '*'.
        if( textChars.length > tIndex && !anysequenceMode )
        {
            return false;
        }
        return true;
    }

}
