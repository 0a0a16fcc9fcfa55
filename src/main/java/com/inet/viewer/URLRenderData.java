package com.inet.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import com.inet.annotations.PublicApi;
import com.inet.viewer.client.InetCookieHandler;

/**
 * The data of a report that the report server renders, fetched over HTTP from the report URL.
 * <p>
 * <b>Request protocol.</b> Every request is an HTTP GET of the report URL with the query
 * <code>cmd=&lt;command&gt;</code>, the parameters of the command and then every report property
 * (see {@link #getProperties()}) as <code>key=value</code>, all URL-encoded in UTF-8. If the report
 * URL has a query already, the parameters are appended to it. The report properties carry the
 * prompt values (<code>prompt&lt;name&gt;</code>, the value in the formula form, for example
 * <code>'text'</code> or <code>Date(2024,1,31)</code>), <code>promptonrefresh</code>,
 * <code>subreport</code>, <code>subreport_ondemand</code> (the report of a subreport link) and
 * <code>reorder</code> (drill-down).
 * <table>
 * <caption>Commands</caption>
 * <tr><th>cmd</th><th>parameters</th><th>answer</th></tr>
 * <tr><td>page</td><td>page (1-based), refresh=true to render the report again</td><td>token stream of
 * the page: 0 version, 5 report info, 6 page info, drawing tokens</td></tr>
 * <tr><td>count</td><td></td><td>token stream with token 7: page count (int), page limit exceeded
 * (boolean); waits until the report is rendered</td></tr>
 * <tr><td>font</td><td>id (1-based)</td><td>the bytes of the embedded TrueType font; HTTP 404 if there is
 * no such font</td></tr>
 * <tr><td>grouptree</td><td></td><td>the group tree as token stream, token 60 per node (see
 * SwingGroupView)</td></tr>
 * <tr><td>search</td><td>phrase, page (the page to start at), flags (1 whole word, 2 case sensitive, 4
 * regular expression)</td><td>token stream with 50 per hit and 51 at the end</td></tr>
 * <tr><td>ping</td><td></td><td>token stream with token 120: true if the report is still in the server
 * cache</td></tr>
 * <tr><td>export</td><td>export_fmt and the other export properties</td><td>the bytes of the exported
 * file</td></tr>
 * </table>
 * Token 0 of every token stream holds the server version and the protocol version (strings); they
 * are recorded for the info dialog. Instead of its answer, the server may send the error token 1,
 * or the prompts token 80 if prompt values are missing (or asked again on a refresh with
 * promptonrefresh=true); both become a {@link ViewerException}. An error answer, and an export that
 * needs prompts, has an HTTP status of 400 or more and such a token stream as body.
 */
@PublicApi
public class URLRenderData implements RenderData {

    /**
     * The size of the blocks in which an export is handed out by {@link #getExportChunk(Properties, int)}.
     */
    private static final int EXPORT_CHUNK_SIZE = 64 * 1024;

    /**
     * Token of the count answer: page count and page limit flag.
     */
    private static final int TOKEN_PAGE_COUNT = 7;

    private final String reportUrl;

    private final Properties properties = new Properties();

    private String reportTitle;

    private boolean promptOnRefresh;

    private volatile boolean pageLimitExceeded;

    /**
     * The connections of the running requests, which {@link #stop()} closes.
     */
    private final List<HttpURLConnection> connections = new ArrayList<>();

    /**
     * Counts the calls of {@link #stop()}; a request that fails after a stop reports it as stopped.
     */
    private volatile int stopCount;

    /**
     * The request of the first page started by {@link #prefetch()}, and its URL.
     */
    private FutureTask<byte[]> prefetchTask;

    private String prefetchUrl;

    /**
     * The running export download and its connection, guarded by exportLock.
     */
    private final Object exportLock = new Object();

    private InputStream exportStream;

    private HttpURLConnection exportConnection;

    /**
     * Creates the data of the report at the given URL.
     * @param reportUrl the URL of the report on the report server, for example the applet parameter
     *            ReportName
     */
    public URLRenderData( String reportUrl ) {
        this.reportUrl = reportUrl;
    }

    /**
     * Sets the cookies that are sent with every request to the report server. The cookie handler is
     * installed as the default for all HTTP connections; it also keeps the cookies the server sets.
     * @param cookie the cookies as <code>name=value</code>, several separated by ';', or null for none
     */
    public void setCookie( String cookie ) {
        // Without a report URL no cookie handler is created.
        if( reportUrl == null ) {
            return;
        }
        try {
            // CookieHandler.setDefault replaces the handler for the whole JVM, so the last call
            // wins for every instance.
            CookieHandler.setDefault( InetCookieHandler.create( new URL( reportUrl ), cookie ) );
        } catch( MalformedURLException e ) {
            ViewerUtils.error( "Invalid report URL: " + reportUrl + "\n" + e );
        }
    }

    /**
     * Starts the request of the first page in the background, so that it is ready when the view asks
     * for it. The answer is used by {@link #getPageData(int)} if the properties are still the same.
     */
    public void prefetch() {
        if( reportUrl == null ) {
            return;
        }
        // The URL holds the properties as they are now. If they change before the first page is
        // asked for, the URL differs and the prefetched answer is not used.
        final String url = createUrl( "page", null, "page", "1" );
        FutureTask<byte[]> task = new FutureTask<>( () -> request( url, true ) );
        // These fields are read by takePrefetched and stop on other threads.
        synchronized( this ) {
            prefetchTask = task;
            prefetchUrl = url;
        }
        Thread thread = new Thread( task, "Prefetch " + reportUrl );
        // A daemon thread, so that a pending prefetch does not keep the JVM alive.
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Returns the answer of the prefetched request if it was made with the given URL. The prefetched
     * answer is used only once.
     * @param url the URL of the request
     * @return the answer or null if there is none for the URL
     * @throws ViewerException if the prefetched request failed
     */
    private byte[] takePrefetched( String url ) {
        FutureTask<byte[]> task;
        synchronized( this ) {
            // Any call clears the prefetch, even for another URL or page. A prefetched answer is
            // therefore used at most once.
            task = url.equals( prefetchUrl ) ? prefetchTask : null;
            prefetchTask = null;
            prefetchUrl = null;
        }
        if( task == null ) {
            return null;
        }
        try {
            // Blocks until the prefetch is done.
            return task.get();
        } catch( ExecutionException e ) {
            // The failure of the prefetch is thrown as if the request had been made here.
            throw ViewerException.createViewerException( e.getCause() );
        } catch( InterruptedException e ) {
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new ViewerException( "Loading was interrupted.", e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int page ) {
        String url = createUrl( "page", null, "page", String.valueOf( page ) );
        byte[] data = takePrefetched( url );
        return data != null ? data : request( url, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] refreshPageData( int page ) {
        // Dropped so that a later request of page 1 does not get the page from before the refresh.
        synchronized( this ) {
            prefetchTask = null;
            prefetchUrl = null;
        }
        return request( createUrl( "page", null, "page", String.valueOf( page ), "refresh", "true" ), true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() {
        AnswerLoader loader = new AnswerLoader();
        // request checks the token stream but keeps no values, so the answer is read again for
        // token 7.
        loader.data = request( createUrl( "count", null ), true );
        loader.readTokens();
        // Volatile, because isPageLimitExceeded may run on another thread than the one that loaded
        // the count.
        pageLimitExceeded = loader.pageLimitExceeded;
        return loader.pageCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int fontId ) {
        // The answer is no token stream, so a missing font (HTTP 404) gives null instead of an
        // error.
        return request( createUrl( "font", null, "id", String.valueOf( fontId ) ), false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() {
        return request( createUrl( "grouptree", null ), true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] search( String phrase, int startPage, int flags ) {
        return request( createUrl( "search", null, "phrase", phrase, "page", String.valueOf( startPage ), "flags",
                                   String.valueOf( flags ) ), true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetServerCacheTimeout() {
        PingLoader loader = new PingLoader();
        loader.data = request( createUrl( "ping", null ), true );
        loader.readTokens();
    }

    /**
     * Returns one chunk of the report exported to a format. Chunk 1 starts the export on the server;
     * the chunks are the blocks of its download.
     * @param exportProps the export properties, for example "export_fmt"; "file", the local target
     *            file, is not sent
     * @param chunk the 1-based number of the chunk
     * @return the bytes of the chunk, null after the last chunk
     * @throws ViewerException if the report can't be exported to the format or the download fails
     */
    @Override
    public byte[] getExportChunk( Properties exportProps, int chunk ) {
        synchronized( exportLock ) {
            return readExportChunk( exportProps, chunk );
        }
    }

    /**
     * Reads the next chunk of the export, see {@link #getExportChunk(Properties, int)}; the caller
     * holds exportLock.
     * @param exportProps the export properties
     * @param chunk the 1-based number of the chunk
     * @return the bytes of the chunk, null after the last chunk
     */
    private byte[] readExportChunk( Properties exportProps, int chunk ) {
        // The stop count at the start tells requestFailed whether a failure came from stop().
        int stops = stopCount;
        try {
            if( chunk == 1 ) {
                // Chunk 1 always starts a new download and drops one that is still open.
                closeExport();
                // A copy, so the caller's properties keep "file". The export properties replace
                // report properties of the same key.
                Properties props = new Properties();
                props.putAll( exportProps );
                props.remove( "file" );
                exportConnection = open( createUrl( "export", props ) );
                // The answer is no token stream, so HTTP 404 gives a null stream and chunk 1
                // returns null.
                exportStream = checkStatus( exportConnection, false );
            }
            // Also reached for a chunk above 1 when no download is open, for example after the
            // last chunk or after a failure.
            if( exportStream == null ) {
                return null;
            }
            // readNBytes blocks until the block is full or the stream ends, so every chunk but the
            // last has exactly 65536 bytes. An export of 150000 bytes gives 65536, 65536 and 18928
            // bytes, then null.
            byte[] block = exportStream.readNBytes( EXPORT_CHUNK_SIZE );
            // An empty block is the end of the download. Its connection is closed before null is
            // returned.
            if( block.length == 0 ) {
                closeExport();
                return null;
            }
            return block;
        } catch( IOException e ) {
            // A failed download is closed, so the next chunk returns null unless it is chunk 1.
            closeExport();
            throw requestFailed( e, stops );
        }
    }

    /**
     * Closes the running export download, if any; the caller holds exportLock.
     */
    private void closeExport() {
        if( exportConnection != null ) {
            release( exportConnection );
            exportConnection.disconnect();
        }
        exportConnection = null;
        exportStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getProperties() {
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportProperty( String key ) {
        return properties.getProperty( key );
    }

    /**
     * Sets a report property; a null value removes it.
     * @param key the key
     * @param value the value or null
     */
    @Override
    public void setReportProperty( String key, String value ) {
        if( value == null ) {
            properties.remove( key );
        } else {
            properties.setProperty( key, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportTitle( String title ) {
        reportTitle = title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    /**
     * Sets whether the prompts are asked again on refresh. The setting goes to the server as the
     * report property "promptonrefresh".
     * @param promptOnRefresh true if the prompts are asked again on refresh
     */
    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh ) {
        this.promptOnRefresh = promptOnRefresh;
        setReportProperty( "promptonrefresh", promptOnRefresh ? "true" : null );
    }

    /**
     * Returns a new data of the same report URL with a copy of the properties, the title and the
     * prompt on refresh setting, for example for a subreport in a new tab.
     * @return the copy
     */
    @Override
    public RenderData getCopy() {
        URLRenderData copy = new URLRenderData( reportUrl );
        copy.properties.putAll( properties );
        copy.reportTitle = reportTitle;
        copy.promptOnRefresh = promptOnRefresh;
        return copy;
    }

    /**
     * Aborts all running requests; they throw a ViewerException "Rendering was stopped". Later
     * requests are made as usual.
     */
    @Override
    public void stop() {
        // Counted before the disconnects, so a request that fails because of them sees a changed
        // count and reports a stop.
        stopCount++;
        HttpURLConnection[] running;
        synchronized( connections ) {
            // Disconnected outside the lock, which open and release also take.
            running = connections.toArray( new HttpURLConnection[0] );
            connections.clear();
        }
        for( HttpURLConnection connection : running ) {
            connection.disconnect();
        }
        FutureTask<byte[]> task;
        synchronized( this ) {
            task = prefetchTask;
            prefetchTask = null;
            prefetchUrl = null;
        }
        if( task != null ) {
            // Interrupts the prefetch thread. Its answer can no longer be taken, since the fields
            // are cleared.
            task.cancel( true );
        }
    }

    /**
     * Builds the URL of a request: the report URL, the command, its parameters and the report
     * properties in the order of their keys, so that the same request gives the same URL.
     * @param cmd the command
     * @param extra more properties that replace report properties of the same key, or null
     * @param params the parameters of the command as pairs of key and value
     * @return the URL
     * @throws ViewerException if no report URL is set
     */
    private String createUrl( String cmd, Properties extra, String... params ) {
        if( reportUrl == null ) {
            throw new ViewerException( "No report URL is set." );
        }
        StringBuilder url = new StringBuilder( reportUrl );
        // The report URL may carry a query already, and then the command is appended with '&'.
        url.append( reportUrl.indexOf( '?' ) < 0 ? '?' : '&' ).append( "cmd=" ).append( cmd );
        // Parameters are read in pairs. An odd last key without a value is ignored.
        for( int i = 0; i + 1 < params.length; i += 2 ) {
            appendParameter( url, params[i], params[i + 1] );
        }
        // A new set, so the extra properties never change the report properties.
        Properties all = new Properties();
        all.putAll( properties );
        if( extra != null ) {
            all.putAll( extra );
        }
        // Sorted keys give the same URL for the same properties, which the prefetch match needs.
        // stringPropertyNames skips keys or values that are not strings.
        for( String key : new TreeSet<>( all.stringPropertyNames() ) ) {
            appendParameter( url, key, all.getProperty( key ) );
        }
        return url.toString();
    }

    /**
     * Appends <code>&amp;key=value</code> URL-encoded.
     * @param url the URL so far
     * @param key the key
     * @param value the value
     */
    private static void appendParameter( StringBuilder url, String key, String value ) {
        try {
            // URLEncoder throws NullPointerException for null, so a value must not be null. For
            // example, "a b&c" becomes "a+b%26c".
            url.append( '&' ).append( URLEncoder.encode( key, "UTF-8" ) ).append( '=' ).append( URLEncoder.encode( value, "UTF-8" ) );
        } catch( UnsupportedEncodingException e ) {
            // UTF-8 is always supported
            throw new IllegalStateException( e );
        }
    }

    /**
     * Makes a request and returns the body of the answer.
     * @param url the URL of the request
     * @param tokenStream true if the answer is a token stream; it is checked and its versions are
     *            recorded
     * @return the body, null for HTTP 404 if the answer is no token stream
     * @throws ViewerException if the server answers an error or prompts, or the request fails or is
     *             stopped
     */
    private byte[] request( String url, boolean tokenStream ) {
        // Taken before the connection is opened, so a stop at any later point is reported as such.
        int stops = stopCount;
        HttpURLConnection connection = null;
        try {
            connection = open( url );
            InputStream in = checkStatus( connection, tokenStream );
            // Null only for HTTP 404 of an answer that is no token stream.
            if( in == null ) {
                return null;
            }
            byte[] data;
            try {
                data = in.readAllBytes();
            } finally {
                in.close();
            }
            // readTokens records the versions and throws the error of token 1 or the prompts of
            // token 80.
            if( tokenStream ) {
                AnswerLoader loader = new AnswerLoader();
                loader.data = data;
                loader.readTokens();
            }
            return data;
        } catch( IOException e ) {
            throw requestFailed( e, stops );
        } finally {
            // The connection leaves the running requests however the request ends. One that stop()
            // already cleared is simply not found.
            if( connection != null ) {
                release( connection );
            }
        }
    }

    /**
     * Opens a connection and keeps it in the list of running requests.
     * @param url the URL
     * @return the connection
     * @throws IOException if the URL is invalid or the connection can't be opened
     */
    private HttpURLConnection open( String url ) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
        connection.setUseCaches( false );
        // The connection is listed before the request is sent, so stop() can reach it for the
        // whole request.
        synchronized( connections ) {
            connections.add( connection );
        }
        return connection;
    }

    /**
     * Removes a connection from the list of running requests.
     * @param connection the connection
     */
    private void release( HttpURLConnection connection ) {
        synchronized( connections ) {
            connections.remove( connection );
        }
    }

    /**
     * Checks the HTTP status of an answer. An error status throws the error of the token stream in
     * the body, or an error with the status.
     * @param connection the connection
     * @param tokenStream true if the answer must be a token stream
     * @return the stream of the body, null for HTTP 404 if the answer is no token stream
     * @throws IOException if the answer can't be read
     * @throws ViewerException if the status is an error
     */
    private InputStream checkStatus( HttpURLConnection connection, boolean tokenStream ) throws IOException {
        int status = connection.getResponseCode();
        // Any status below 400 counts as success.
        if( status < 400 ) {
            return connection.getInputStream();
        }
        InputStream err = connection.getErrorStream();
        // getErrorStream is null when the server sent no body.
        byte[] body = err == null ? new byte[0] : err.readAllBytes();
        if( err != null ) {
            err.close();
        }
        // Only a body of more than 4 bytes that starts with these 4 bytes is read as a token
        // stream. readTokens then throws the server's error or prompts. The generic error below
        // follows only if it throws nothing.
        if( body.length > 4 && Arrays.equals( Arrays.copyOf( body, 4 ), new byte[] { 0x1A, 'X', 'M', 'L' } ) ) {
            AnswerLoader loader = new AnswerLoader();
            loader.data = body;
            loader.readTokens();
        }
        // A missing resource that is no token stream, such as a font, is not an error.
        if( status == HttpURLConnection.HTTP_NOT_FOUND && !tokenStream ) {
            return null;
        }
        throw new ViewerException( "The report server answered with the HTTP status " + status + " " + connection.getResponseMessage() );
    }

    /**
     * Creates the error of a failed request.
     * @param e the cause
     * @param stops the count of stops when the request started
     * @return the error
     */
    private ViewerException requestFailed( IOException e, int stops ) {
        // A changed stop count means stop() ran during the request, so the failure is reported as
        // a stop whatever the IOException says.
        if( stops != stopCount ) {
            return new ViewerException( "Rendering was stopped.", e );
        }
        return new ViewerException( "The report server at " + reportUrl + " can't be reached: " + ViewerException.getErrorMessage( e ), e );
    }

    /**
     * Checks an answer: records the versions of token 0, reads the page count of token 7 and throws
     * the error of token 1 or the prompts of token 80.
     */
    private static class AnswerLoader extends Loader {

        private int pageCount;

        private boolean pageLimitExceeded;

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean load( int token ) {
            switch( token ) {
                case 0:
                    String version = readString();
                    // The protocol version is optional. It is read only while offset is still
                    // inside the token, and otherwise it is null.
                    String protocol = offset < oldOffset + tokenSize ? readString() : null;
                    // The protocol version goes first, then the server version.
                    ViewerUtils.setVersionInfo( protocol, version );
                    return true;
                case TOKEN_PAGE_COUNT:
                    pageCount = readInt();
                    pageLimitExceeded = readBoolean();
                    return true;
                // All other tokens, errors and prompts among them, go to Loader.
                default:
                    return super.load( token );
            }
        }
    }
}
