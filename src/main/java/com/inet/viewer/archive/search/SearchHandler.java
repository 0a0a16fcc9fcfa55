package com.inet.viewer.archive.search;

import com.inet.annotations.InternalApi;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.util.ArrayList;
import java.util.zip.Adler32;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Handling class for the search protocol.
 */
@InternalApi
@SuppressFBWarnings(value = "HARD_CODE_KEY", justification = "Not a key, a file format signature")
public class SearchHandler {

    /**
     * The page data is read back on every search; this handler keeps no copy of it.
     */
    private final RenderData renderData;

    private final static byte[] signature = new byte[]{26, 'X', 'M', 'L'};

    private MemoryStream stream;

    /**
     * @param renderData the render data to search in
     */
    public SearchHandler( RenderData renderData ) {
        this.renderData = renderData;
    }

    /**
     * Class method which searches for a specified search phrase and starting page.
     * The search result at an binary stream.
     *
     * @param searchPhrase The text to search for
     * @param searchPage   to page to start searching
     * @param options      the options for the search
     * @return the binary result data for the findings
     * @throws ViewerException if load or save of data has errors
     */
    public byte[] search( String searchPhrase, int searchPage, int options ) throws ViewerException {
        // Trimming first keeps leading and trailing blanks out of the tokens and out of the
        // regular expression.
        searchPhrase = searchPhrase.trim();
        // Option bits as used here: 1 exact match, 2 case sensitive, 4 regular expression. Without
        // bit 2 a plain phrase is upper-cased, matching SearchReader.match, which upper-cases the
        // page text.
        boolean regex = ( options & 4 ) == 4;
        if( ( options & 2 ) == 0 && !regex ) {
            searchPhrase = searchPhrase.toUpperCase();
        }
        boolean exactMatch = ( options & 1 ) == 1;
        String[] searchTokens;
        if( regex ) {
            if( ( options & 2 ) == 0 ) {
                // A regular expression is not upper-cased, because that would turn escapes such as
                // \w into \W. The embedded (?i) flag makes it case-insensitive instead.
                searchPhrase = "(?i)" + searchPhrase;
            }
            // The whole expression stays one token, because SearchReader only reads
            // phraseTokens[0] in regex mode.
            searchTokens = new String[]{ searchPhrase };
        } else {
            SearchReader.Tokenizer tokenizer = new SearchReader.Tokenizer( searchPhrase );
            ArrayList<String> searchTokenArrayList = new ArrayList<>();
            String token = tokenizer.nextToken();
            while( token != null ) {
                String trim = token.trim();
                // Without exact match, the first token gets a leading '*' and the last token a
                // trailing '*', so the phrase may start and end inside words. For example, "foo
                // bar" becomes "*FOO", "BAR*" and "foo" becomes "*FOO*".
                if( !exactMatch && searchTokenArrayList.size() == 0 ) {
                    trim = '*' + trim;
                }
                searchTokenArrayList.add( trim );
                token = tokenizer.nextToken();
            }
            searchTokens = searchTokenArrayList.toArray( new String[0] );
        }
        if( !exactMatch ) {
            int lastIndex = searchTokens.length - 1;
            // lastIndex is -1 when the phrase yields no tokens.
            if( lastIndex >= 0 ) {
                searchTokens[lastIndex] += ( regex ? "" : "*" );
            }
        }
        stream = new MemoryStream();
        int page = searchPage;
        int found = 0;
        long timestamp = 0L;
        writeHeader( stream );
        if( searchTokens.length > 0 ) {
            // The search stops after 30 seconds or once 50 hits are counted. A started page is
            // always finished, so found can end above 50.
            long timeout = System.currentTimeMillis() + 30000L;
            while( found < 50 && System.currentTimeMillis() < timeout ) {
                byte[] pageData = renderData.getPageData( page );
                // No data means the end of the document. Setting page to 0 here makes writeFinish
                // receive -1.
                if( pageData == null ) {
                    page = 0;
                    break;
                }
                // All readers write to the one shared stream, so the hits of every page end up in
                // the same result.
                SearchReader searchReader = createSearchReader( pageData, searchTokens, page, options );
                searchReader.search();
                found += searchReader.getSearchCount();
                timestamp = searchReader.getTimestamp();
                page++;
            }
        } else {
            page = 0;
        }
        // page points one past the last searched page. For example, starting at 3 and searching
        // pages 3 and 4 leaves 5, so 4 is written.
        page--;
        return writeFinish( page, timestamp );
    }

    /**
     * @param pageData      the data for one page
     * @param searchTokens  the tokens to search
     * @param page          the page number
     * @param searchOptions the search options
     * @return the new {@link SearchReader} for the page
     */
    protected SearchReader createSearchReader( byte[] pageData, String[] searchTokens, int page, int searchOptions ) {
        return new SearchReader( pageData, searchTokens, page, searchOptions, stream );
    }

    /**
     * Write the search result.
     *
     * @param page      the last searched page index
     * @param timestamp Timestamp for this file snapshot.
     * @return the binary search result data
     */
    protected byte[] writeFinish( int page, long timestamp ) {
        stream.writeInt( 51 );
        // offset marks the start of the body, so writeSize gets the length of just the page and
        // the timestamp.
        int offset = stream.size();
        stream.writeInt( page );
        stream.writeLong( timestamp );
        stream.writeSize( offset, stream.size() - offset );
        writeChecksum( stream );
        return stream.toByteArray();
    }

    /**
     * @param stream the targe stream
     */
    static void writeChecksum( MemoryStream stream ) {
        // The file size counts the 4-byte checksum appended below. That is why it is written
        // first, and the checksum covers it.
        stream.writeFileSize( stream.size() + 4, 4 );
        Adler32 checksum = new Adler32();
        checksum.update( stream.getBuffer(), 0, stream.size() );
        // Adler32 returns an unsigned 32-bit value in a long; the cast keeps those 32 bits.
        stream.writeRawInt( (int)checksum.getValue() );
    }

    /**
     * Write the known search file header
     *
     * @param stream the target stream
     */
    private static void writeHeader( MemoryStream stream ) {
        stream.write( signature );
        stream.reserveHeader();
    }

}
