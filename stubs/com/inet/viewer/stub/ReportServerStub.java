package com.inet.viewer.stub;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import com.inet.viewer.RenderData;
import com.inet.viewer.archive.search.MemoryStream;
import com.inet.viewer.archive.search.SearchHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the report server, which can't be had here. It is a small HTTP server on
 * 127.0.0.1 that answers every request of {@link com.inet.viewer.URLRenderData} (its class Javadoc
 * describes the protocol) for one report, which it lays out from a plain text file. All token
 * streams are written with the product's {@link MemoryStream}; searches run the product's
 * {@link SearchHandler} over the pages made here. It is no part of the product.
 * <p>
 * Start: <code>java -cp target/classes:&lt;stub classes&gt; com.inet.viewer.stub.ReportServerStub &lt;port&gt;
 * &lt;report file&gt;</code>; the viewer's ReportName is then <code>http://127.0.0.1:&lt;port&gt;/report</code>.
 * In-process: {@link #start(int, Path)} and {@link #stop()}.
 * <p>
 * <b>The report file</b> (UTF-8, one item per line). Before the first <code>page</code> line come
 * the header lines:
 * <ul>
 * <li><code>title: &lt;text&gt;</code> the report title;</li>
 * <li><code>formats: csv, txt, jra</code> the export formats the report info lists (this server
 * makes csv and txt; jra is saved by the viewer itself);</li>
 * <li><code>parameter: &lt;name&gt; | &lt;type&gt; | &lt;prompt text&gt; | &lt;default&gt; | ...</code>
 * a parameter that the viewer must prompt for; type is string, number, currency, boolean, date,
 * time or datetime; defaults in the formula form, for example <code>'North'</code>, <code>12.5</code>
 * or <code>Date(2024,1,31)</code>;</li>
 * <li><code>cookie: &lt;name&gt;=&lt;value&gt;</code> a cookie every request must carry (else an
 * error answers).</li>
 * </ul>
 * Then the pages:
 * <ul>
 * <li><code>page</code> starts a page; a page that is full continues on a new page by itself;</li>
 * <li><code>subreport &lt;name&gt;</code> starts the first page of the subreport of that name, which
 * a subreport link opens; <code>page</code> lines after it add pages to it;</li>
 * <li><code># text</code> a group heading, <code>## text</code> a subgroup heading (bold; they make
 * the group tree);</li>
 * <li><code>---</code> a horizontal line;</li>
 * <li><code>box: text</code> a text on a filled box;</li>
 * <li><code>link: &lt;url&gt; | &lt;text&gt;</code> a hyperlink;</li>
 * <li><code>sublink: &lt;subreport name&gt; | &lt;text&gt;</code> a link that opens the subreport in a
 * new tab;</li>
 * <li><code>// text</code> a comment;</li>
 * <li>any other line is a line of text; tabs align its cells at 2-inch stops; an empty line is an
 * empty line.</li>
 * </ul>
 * <code>{name}</code> in any text is replaced by the value of the parameter of that name.
 */
public class ReportServerStub {

    /** The server version that token 0 and errors carry. */
    static final String SERVER_VERSION = "ReportServerStub 1.0 (stand-in)";

    /** The protocol version that token 0 and errors carry. */
    static final String PROTOCOL_VERSION = "1";

    private static final byte[] MAGIC = { 0x1A, 'X', 'M', 'L' };

    /** Letter size and borders, in twips. */
    private static final int PAGE_WIDTH = 12240, PAGE_HEIGHT = 15840, BORDER = 720;

    private static final int LEFT = 1440, TOP = 1440, BOTTOM = PAGE_HEIGHT - 1440, FOOTER = PAGE_HEIGHT - 900;

    private static final int TAB_STOP = 2400;

    /** The fonts of every page: family, style (1 bold, 2 italic, 4 underline), size in twips. */
    private static final String[] FONT_NAMES = { "SansSerif", "SansSerif", "SansSerif", "SansSerif", "SansSerif" };

    private static final int[] FONT_STYLES = { 0, 1, 1, 4, 2 };

    private static final int[] FONT_SIZES = { 200, 300, 240, 200, 160 };

    private static final int FONT_TEXT = 0, FONT_GROUP = 1, FONT_SUBGROUP = 2, FONT_LINK = 3, FONT_FOOTER = 4;

    private static final int BLACK = 0xFF000000, LINK_BLUE = 0xFF0000CC, BOX_GREY = 0xFFDDE4EE;

    private static final Map<String, Integer> PROMPT_TYPES = new HashMap<>();
    static {
        PROMPT_TYPES.put( "number", 6 );
        PROMPT_TYPES.put( "currency", 7 );
        PROMPT_TYPES.put( "boolean", 8 );
        PROMPT_TYPES.put( "date", 9 );
        PROMPT_TYPES.put( "time", 10 );
        PROMPT_TYPES.put( "string", 11 );
        PROMPT_TYPES.put( "datetime", 15 );
    }

    private final HttpServer server;

    private final ExecutorService executor;

    private final Path reportFile;

    private final String url;

    /** The report as last read, and the modification time of the file then. */
    private Report report;

    private long reportModified;

    /** The time of the last run per subreport and parameter values: the timestamp of the pages. */
    private final Map<String, Long> runs = new HashMap<>();

    /**
     * Starts the server on 127.0.0.1.
     * @param port the port, 0 for any free port
     * @param reportFile the report file
     * @throws IOException if the file can't be read or the port can't be bound
     */
    private ReportServerStub( int port, Path reportFile ) throws IOException {
        this.reportFile = reportFile;
        loadReport( false );
        executor = Executors.newCachedThreadPool( r -> {
            Thread thread = new Thread( r, "ReportServerStub" );
            thread.setDaemon( true );
            return thread;
        } );
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", this::handle );
        server.setExecutor( executor );
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    /**
     * Starts a stand-in server for a report.
     * @param port the port, 0 for any free port
     * @param reportFile the report file
     * @return the running server; {@link #getUrl()} is the report URL for the viewer
     * @throws IOException if the file can't be read or the port can't be bound
     */
    public static ReportServerStub start( int port, Path reportFile ) throws IOException {
        return new ReportServerStub( port, reportFile );
    }

    /**
     * @return the report URL, the ReportName of the viewer
     */
    public String getUrl() {
        return url;
    }

    /**
     * Stops the server; running requests are dropped.
     */
    public void stop() {
        server.stop( 0 );
        executor.shutdownNow();
    }

    /**
     * Starts the server from the command line and runs until the process ends.
     * @param args the port and the report file
     * @throws Exception if the server can't start
     */
    public static void main( String[] args ) throws Exception {
        if( args.length != 2 ) {
            System.err.println( "usage: java com.inet.viewer.stub.ReportServerStub <port> <report file>" );
            System.exit( 2 );
        }
        ReportServerStub stub = start( Integer.parseInt( args[0] ), Paths.get( args[1] ) );
        System.out.println( "Stand-in report server; ReportName: " + stub.getUrl() );
        new CountDownLatch( 1 ).await();
    }

    /**
     * Reads the report file if it is not read yet, has changed or a refresh asks for it.
     * @param refresh true to read it again in any case
     * @return the report
     * @throws IOException if the file can't be read
     */
    private synchronized Report loadReport( boolean refresh ) throws IOException {
        long modified = Files.getLastModifiedTime( reportFile ).toMillis();
        if( report == null || refresh || modified != reportModified ) {
            String name = reportFile.getFileName().toString();
            report = new Report( Files.readAllLines( reportFile, StandardCharsets.UTF_8 ), name.replaceFirst( "\\.[^.]*$", "" ) );
            reportModified = modified;
        }
        return report;
    }

    /**
     * Returns the timestamp of a run of the report: the time it was first asked for with these
     * values, or of the last refresh.
     * @param key the subreport and the parameter values
     * @param refresh true to run the report again
     * @return the timestamp in milliseconds
     */
    private synchronized long runTimestamp( String key, boolean refresh ) {
        Long time = runs.get( key );
        if( time == null || refresh ) {
            time = Math.max( System.currentTimeMillis(), time == null ? 0 : time + 1 );
            runs.put( key, time );
        }
        return time;
    }

    /**
     * Handles one HTTP request.
     * @param exchange the request
     * @throws IOException if the answer can't be sent
     */
    private void handle( HttpExchange exchange ) throws IOException {
        Answer answer;
        try {
            answer = answer( parseQuery( exchange.getRequestURI().getRawQuery() ), exchange.getRequestHeaders().getFirst( "Cookie" ) );
        } catch( Throwable th ) {
            answer = error( 500, "The stand-in report server failed: " + th );
        }
        exchange.getResponseHeaders().set( "Content-Type", answer.contentType );
        exchange.sendResponseHeaders( answer.status, answer.body.length == 0 ? -1 : answer.body.length );
        try( OutputStream out = exchange.getResponseBody() ) {
            out.write( answer.body );
        }
    }

    /**
     * Splits a query into its URL-decoded parameters; the first of several equal keys counts.
     * @param query the raw query or null
     * @return the parameters
     */
    private static Map<String, String> parseQuery( String query ) {
        Map<String, String> params = new LinkedHashMap<>();
        if( query != null ) {
            for( String pair : query.split( "&" ) ) {
                int eq = pair.indexOf( '=' );
                String key = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), StandardCharsets.UTF_8 );
                String value = eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 );
                params.putIfAbsent( key, value );
            }
        }
        return params;
    }

    /**
     * Computes the answer of a request.
     * @param params the request parameters
     * @param cookieHeader the Cookie header or null
     * @return the answer
     * @throws IOException if the report file can't be read
     */
    private Answer answer( Map<String, String> params, String cookieHeader ) throws IOException {
        String cmd = params.getOrDefault( "cmd", "page" );
        boolean refresh = "true".equals( params.get( "refresh" ) );
        Report report = loadReport( refresh );
        if( report.cookie != null && !hasCookie( cookieHeader, report.cookie ) ) {
            return error( 403, "The report needs the cookie " + report.cookie.substring( 0, report.cookie.indexOf( '=' ) + 1 ) + "..." );
        }
        switch( cmd ) {
            case "ping": {
                MemoryStream out = beginStream();
                int pos = beginToken( out, 120 );
                out.writeBoolean( Files.isReadable( reportFile ) );
                endToken( out, pos );
                return tokens( 200, out );
            }
            case "font":
                // the pages use the fonts of the viewer's system; there is no embedded font
                return new Answer( 404, "application/octet-stream", new byte[0] );
            default:
        }
        String subreport = params.get( "subreport_ondemand" ) != null ? params.get( "subreport_ondemand" ) : params.get( "subreport" );
        Section section = report.sections.get( subreport == null ? "" : subreport );
        if( section == null ) {
            return error( 404, "The report has no subreport " + subreport );
        }
        // the values of the parameters: prompt<name> (any case) or prompt<index>
        Map<String, String> values = new LinkedHashMap<>();
        for( int i = 0; i < report.params.size(); i++ ) {
            Param param = report.params.get( i );
            String value = params.get( "prompt" + i );
            for( Map.Entry<String, String> entry : params.entrySet() ) {
                if( entry.getKey().equalsIgnoreCase( "prompt" + param.name ) ) {
                    value = entry.getValue();
                }
            }
            if( value != null ) {
                if( !param.isValid( value ) ) {
                    return error( 400, "The value " + value + " does not fit the parameter " + param.name );
                }
                values.put( param.name, value );
            }
        }
        boolean askAgain = refresh && "true".equals( params.get( "promptonrefresh" ) );
        if( !report.params.isEmpty() && ( values.size() < report.params.size() || askAgain ) ) {
            return tokens( "export".equals( cmd ) ? 400 : 200, prompts( report, values ) );
        }
        long timestamp = runTimestamp( section.name + values, refresh );
        Pages pages = new Pages( report, section, values, timestamp );
        switch( cmd ) {
            case "page": {
                int page = parseInt( params.get( "page" ) );
                if( page < 1 || page > section.pages.size() ) {
                    return error( 404, "The report has no page " + params.get( "page" ) + "; it has " + section.pages.size() + " pages." );
                }
                return tokens( 200, pages.page( page ) );
            }
            case "count": {
                MemoryStream out = beginStream();
                writeVersion( out );
                int pos = beginToken( out, 7 );
                out.writeInt( section.pages.size() );
                out.writeBoolean( false );
                endToken( out, pos );
                return tokens( 200, out );
            }
            case "grouptree":
                return tokens( 200, pages.groupTree() );
            case "search":
                return new Answer( 200, "application/octet-stream", pages.search( params.getOrDefault( "phrase", "" ),
                                   Math.max( 1, parseInt( params.get( "page" ) ) ), parseInt( params.get( "flags" ) ) ) );
            case "export": {
                String format = params.getOrDefault( "export_fmt", "" ).toLowerCase( Locale.ROOT );
                if( !report.formats.contains( format ) || !( format.equals( "csv" ) || format.equals( "txt" ) ) ) {
                    return error( 400, "The report can't be exported to the format \"" + format + "\"." );
                }
                byte[] data = ( format.equals( "csv" ) ? pages.csv() : pages.text() ).getBytes( StandardCharsets.UTF_8 );
                return new Answer( 200, ( format.equals( "csv" ) ? "text/csv" : "text/plain" ) + "; charset=UTF-8", data );
            }
            default:
                return error( 400, "Unknown command " + cmd );
        }
    }

    /**
     * @param header the Cookie header or null
     * @param cookie the needed cookie name=value
     * @return true if the header has the cookie
     */
    private static boolean hasCookie( String header, String cookie ) {
        if( header != null ) {
            for( String part : header.split( ";" ) ) {
                if( part.trim().equals( cookie ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param value a number or null
     * @return the number, 0 for null or no number
     */
    private static int parseInt( String value ) {
        try {
            return Integer.parseInt( value );
        } catch( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * Writes the prompts token 80 with all parameters of the report.
     * @param report the report
     * @param values the values the request carried, shown as current values
     * @return the stream
     */
    private static MemoryStream prompts( Report report, Map<String, String> values ) {
        MemoryStream out = beginStream();
        writeVersion( out );
        int pos = beginToken( out, 80 );
        out.writeInt( report.params.size() );
        for( Param param : report.params ) {
            out.writeString( param.name );
            out.writeString( param.promptText );
            out.writeInt( param.type );
            out.writeInt( 1 | 8 ); // discrete values, changeable
            out.writeInt( param.defaults.size() );
            for( String value : param.defaults ) {
                out.writeString( value );
                out.writeString( null );
                out.writeBoolean( false );
            }
            out.writeString( null );
            out.writeString( null );
            out.writeString( values.get( param.name ) );
        }
        endToken( out, pos );
        return out;
    }

    /**
     * Makes an error answer: a token stream with the error token 1.
     * @param status the HTTP status
     * @param message the message
     * @return the answer
     */
    private static Answer error( int status, String message ) {
        MemoryStream out = beginStream();
        writeVersion( out );
        int pos = beginToken( out, 1 );
        out.writeInt( 0 );
        out.writeString( message );
        out.writeString( null );
        out.writeString( SERVER_VERSION );
        out.writeString( System.getProperty( "java.version" ) );
        out.writeString( System.getProperty( "os.name" ) );
        out.writeInt( 0 );
        out.writeString( null );
        out.writeString( PROTOCOL_VERSION );
        out.writeString( null );
        endToken( out, pos );
        return tokens( status, out );
    }

    /**
     * @param status the HTTP status
     * @param out the token stream, not finished yet
     * @return the answer with the finished stream
     */
    private static Answer tokens( int status, MemoryStream out ) {
        return new Answer( status, "application/octet-stream", finishStream( out ) );
    }

    /**
     * @return a new stream with the signature and the reserved length
     */
    static MemoryStream beginStream() {
        MemoryStream out = new MemoryStream();
        out.write( MAGIC );
        out.reserveHeader();
        return out;
    }

    /**
     * Writes the length and the checksum.
     * @param out the stream
     * @return the bytes of the stream
     */
    static byte[] finishStream( MemoryStream out ) {
        out.writeFileSize( out.size() + 4, 4 );
        Adler32 checksum = new Adler32();
        checksum.update( out.getBuffer(), 0, out.size() );
        out.writeRawInt( (int)checksum.getValue() );
        return out.toByteArray();
    }

    /**
     * Writes a token id; the payload follows, then {@link #endToken(MemoryStream, int)}.
     * @param out the stream
     * @param token the token id
     * @return the position of the payload
     */
    static int beginToken( MemoryStream out, int token ) {
        out.writeInt( token );
        return out.size();
    }

    /**
     * Inserts the size of the token's payload.
     * @param out the stream
     * @param pos the position of the payload
     */
    static void endToken( MemoryStream out, int pos ) {
        out.writeSize( pos, out.size() - pos );
    }

    /**
     * Writes token 0: server version and protocol version.
     * @param out the stream
     */
    static void writeVersion( MemoryStream out ) {
        int pos = beginToken( out, 0 );
        out.writeString( SERVER_VERSION );
        out.writeString( PROTOCOL_VERSION );
        endToken( out, pos );
    }

    /**
     * An HTTP answer.
     */
    private static class Answer {

        final int status;

        final String contentType;

        final byte[] body;

        Answer( int status, String contentType, byte[] body ) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * A parameter of the report.
     */
    private static class Param {

        private static final Pattern DATE = Pattern.compile( "(?i)(Date|Time|DateTime)\\s*\\([-\\d\\s,]*\\)" );

        String name;

        int type;

        String promptText;

        List<String> defaults = new ArrayList<>();

        /**
         * Checks a value in the formula form against the type: a number, true/false, a date
         * function or any text. Ranges (a to b) and lists ([a, b]) are checked per element.
         * @param value the value
         * @return true if it fits
         */
        boolean isValid( String value ) {
            value = value.trim();
            if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
                for( String element : value.substring( 1, value.length() - 1 ).split( ",\\s" ) ) {
                    if( !isValid( element ) ) {
                        return false;
                    }
                }
                return true;
            }
            String[] ends = value.split( "\\s_?to_?\\s" );
            if( ends.length == 2 ) {
                return isValid( ends[0] ) && isValid( ends[1] );
            }
            switch( type ) {
                case 6:
                case 7:
                    try {
                        Double.parseDouble( value );
                        return true;
                    } catch( NumberFormatException e ) {
                        return false;
                    }
                case 8:
                    return value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" );
                case 9:
                case 10:
                case 15:
                    return DATE.matcher( value ).matches();
                default:
                    return true;
            }
        }

        /**
         * @param value a value in the formula form
         * @return the text shown in the report: a quoted string without its quotes
         */
        static String display( String value ) {
            value = value.trim();
            if( value.length() >= 2 && value.startsWith( "'" ) && value.endsWith( "'" ) ) {
                return value.substring( 1, value.length() - 1 ).replace( "''", "'" );
            }
            return value;
        }
    }

    /**
     * A line of the report laid out on its page.
     */
    private static class Item {

        static final int TEXT = 0, GROUP = 1, SUBGROUP = 2, LINE = 3, BOX = 4, LINK = 5, SUBLINK = 6;

        final int kind;

        final String text;

        final String target;

        /** The 0-based page in its section and the top of the line, in twips. */
        int page;

        int top;

        Item( int kind, String text, String target ) {
            this.kind = kind;
            this.text = text;
            this.target = target;
        }

        /**
         * @return the height of the line in twips
         */
        int height() {
            switch( kind ) {
                case GROUP:
                    return 520;
                case SUBGROUP:
                    return 400;
                case LINE:
                    return 200;
                case BOX:
                    return 360;
                default:
                    return 280;
            }
        }

        /**
         * @return the font index of the text
         */
        int font() {
            switch( kind ) {
                case GROUP:
                    return FONT_GROUP;
                case SUBGROUP:
                    return FONT_SUBGROUP;
                case LINK:
                case SUBLINK:
                    return FONT_LINK;
                default:
                    return FONT_TEXT;
            }
        }
    }

    /**
     * The main report or a subreport: its pages of items.
     */
    private static class Section {

        final String name;

        final List<List<Item>> pages = new ArrayList<>();

        private int y = TOP;

        Section( String name ) {
            this.name = name;
            newPage();
        }

        /**
         * Starts a new page.
         */
        void newPage() {
            pages.add( new ArrayList<>() );
            y = TOP;
        }

        /**
         * Adds an item below the last one; a full page continues on a new one.
         * @param item the item
         */
        void add( Item item ) {
            if( y + item.height() > BOTTOM && !pages.get( pages.size() - 1 ).isEmpty() ) {
                newPage();
            }
            item.page = pages.size() - 1;
            item.top = y;
            y += item.height();
            pages.get( pages.size() - 1 ).add( item );
        }
    }

    /**
     * The report as read from the file.
     */
    private static class Report {

        final String fileName;

        String title;

        final List<String> formats = new ArrayList<>();

        final List<Param> params = new ArrayList<>();

        String cookie;

        /** The sections by name; "" is the main report. */
        final Map<String, Section> sections = new LinkedHashMap<>();

        /**
         * Reads the lines of a report file.
         * @param lines the lines
         * @param fileName the name of the file without extension
         */
        Report( List<String> lines, String fileName ) {
            this.fileName = fileName;
            this.title = fileName;
            Section section = null;
            for( String raw : lines ) {
                String line = raw.replaceFirst( "\\s+$", "" );
                if( line.startsWith( "//" ) ) {
                    continue;
                }
                if( line.equals( "page" ) ) {
                    if( section == null ) {
                        section = new Section( "" );
                        sections.put( "", section );
                    } else {
                        section.newPage();
                    }
                } else if( line.startsWith( "subreport " ) ) {
                    section = new Section( line.substring( 10 ).trim() );
                    sections.put( section.name, section );
                } else if( section == null ) {
                    header( line );
                } else {
                    section.add( item( line ) );
                }
            }
            if( section == null ) {
                sections.put( "", new Section( "" ) );
            }
        }

        /**
         * Reads a header line.
         * @param line the line
         */
        private void header( String line ) {
            int colon = line.indexOf( ':' );
            if( colon < 0 ) {
                return;
            }
            String key = line.substring( 0, colon ).trim();
            String value = line.substring( colon + 1 ).trim();
            switch( key ) {
                case "title":
                    title = value;
                    break;
                case "formats":
                    for( String format : value.split( "," ) ) {
                        formats.add( format.trim().toLowerCase( Locale.ROOT ) );
                    }
                    break;
                case "cookie":
                    cookie = value;
                    break;
                case "parameter": {
                    String[] parts = value.split( "\\|" );
                    Param param = new Param();
                    param.name = parts[0].trim();
                    param.type = PROMPT_TYPES.getOrDefault( parts.length > 1 ? parts[1].trim() : "string", 11 );
                    param.promptText = parts.length > 2 ? parts[2].trim() : param.name;
                    for( int i = 3; i < parts.length; i++ ) {
                        param.defaults.add( parts[i].trim() );
                    }
                    params.add( param );
                    break;
                }
                default:
            }
        }

        /**
         * Reads a line of a page.
         * @param line the line
         * @return the item
         */
        private static Item item( String line ) {
            if( line.startsWith( "## " ) ) {
                return new Item( Item.SUBGROUP, line.substring( 3 ).trim(), null );
            }
            if( line.startsWith( "# " ) ) {
                return new Item( Item.GROUP, line.substring( 2 ).trim(), null );
            }
            if( line.equals( "---" ) ) {
                return new Item( Item.LINE, null, null );
            }
            if( line.startsWith( "box:" ) ) {
                return new Item( Item.BOX, line.substring( 4 ).trim(), null );
            }
            if( line.startsWith( "link:" ) || line.startsWith( "sublink:" ) ) {
                boolean sub = line.startsWith( "sublink:" );
                String[] parts = line.substring( sub ? 8 : 5 ).split( "\\|", 2 );
                String target = parts[0].trim();
                return new Item( sub ? Item.SUBLINK : Item.LINK, parts.length > 1 ? parts[1].trim() : target, target );
            }
            return new Item( Item.TEXT, line, null );
        }
    }

    /**
     * The pages of one run of a section with its parameter values: they write the page, group
     * tree, search and export answers.
     */
    private static class Pages {

        private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

        private final Report report;

        private final Section section;

        private final Map<String, String> values;

        private final long timestamp;

        Pages( Report report, Section section, Map<String, String> values, long timestamp ) {
            this.report = report;
            this.section = section;
            this.values = values;
            this.timestamp = timestamp;
        }

        /**
         * Replaces {name} by the value of the parameter.
         * @param text the text or null
         * @return the text with the values
         */
        private String fill( String text ) {
            if( text == null || text.indexOf( '{' ) < 0 ) {
                return text;
            }
            Matcher m = Pattern.compile( "\\{([^{}]+)\\}" ).matcher( text );
            StringBuffer sb = new StringBuffer();
            while( m.find() ) {
                String value = null;
                for( Map.Entry<String, String> entry : values.entrySet() ) {
                    if( entry.getKey().equalsIgnoreCase( m.group( 1 ) ) ) {
                        value = Param.display( entry.getValue() );
                    }
                }
                m.appendReplacement( sb, Matcher.quoteReplacement( value != null ? value : m.group() ) );
            }
            m.appendTail( sb );
            return sb.toString();
        }

        /**
         * Writes a page.
         * @param pageNr the 1-based page number
         * @return the stream
         */
        MemoryStream page( int pageNr ) {
            MemoryStream out = beginStream();
            writeVersion( out );

            boolean hasGroups = false;
            for( List<Item> items : section.pages ) {
                for( Item item : items ) {
                    hasGroups |= item.kind == Item.GROUP || item.kind == Item.SUBGROUP;
                }
            }
            int pos = beginToken( out, 5 );
            // 2 printing, 4 clipboard, 8 export, 0x10 group tree
            out.writeInt( 2 | 4 | ( report.formats.isEmpty() ? 0 : 8 ) | ( hasGroups ? 0x10 : 0 ) );
            out.writeInt( report.formats.size() );
            for( String format : report.formats ) {
                out.writeString( format );
            }
            out.writeString( fill( report.title ) );
            out.writeString( report.fileName );
            endToken( out, pos );

            pos = beginToken( out, 6 );
            for( int value : new int[] { pageNr, PAGE_WIDTH, PAGE_HEIGHT, BORDER, BORDER, BORDER, BORDER, 0 } ) {
                out.writeInt( value );
            }
            out.writeLong( timestamp );
            endToken( out, pos );

            pos = beginToken( out, 10 );
            for( int i = 0; i < FONT_SIZES.length; i++ ) {
                out.writeInt( 0 );
                int record = out.size();
                out.writeString( FONT_NAMES[i] );
                out.writeInt( FONT_STYLES[i] );
                out.writeInt( FONT_SIZES[i] );
                out.writeInt( 0 ); // not embedded
                out.writeInt( 0 );
                out.writeSize( record, out.size() - record );
            }
            endToken( out, pos );
            color( out, 17, BLACK );

            for( Item item : section.pages.get( pageNr - 1 ) ) {
                String text = fill( item.text );
                int baseline = item.top + item.height() - ( item.height() - FONT_SIZES[item.font()] ) / 2 - FONT_SIZES[item.font()] / 5;
                switch( item.kind ) {
                    case Item.LINE:
                        pos = beginToken( out, 32 );
                        out.writeInt( LEFT );
                        out.writeInt( item.top + item.height() / 2 );
                        out.writeInt( PAGE_WIDTH - LEFT );
                        out.writeInt( item.top + item.height() / 2 );
                        endToken( out, pos );
                        break;
                    case Item.BOX:
                        color( out, 18, BOX_GREY );
                        pos = beginToken( out, 35 );
                        out.writeInt( LEFT - 60 );
                        out.writeInt( item.top );
                        out.writeInt( PAGE_WIDTH - 2 * LEFT + 120 );
                        out.writeInt( item.height() );
                        endToken( out, pos );
                        text( out, FONT_TEXT, LEFT, baseline, text );
                        break;
                    case Item.LINK:
                    case Item.SUBLINK:
                        color( out, 17, LINK_BLUE );
                        text( out, FONT_LINK, LEFT, baseline, text );
                        color( out, 17, BLACK );
                        pos = beginToken( out, 29 );
                        out.writeInt( LEFT );
                        out.writeInt( item.top );
                        out.writeInt( width( FONT_LINK, text ) );
                        out.writeInt( item.height() );
                        out.writeInt( item.kind == Item.LINK ? 1 : 0 );
                        out.writeString( URLEncoder.encode( item.target, StandardCharsets.UTF_8 ) );
                        out.writeString( item.kind == Item.LINK ? item.target : text );
                        endToken( out, pos );
                        break;
                    default:
                        String[] cells = text.split( "\t" );
                        for( int i = 0; i < cells.length; i++ ) {
                            text( out, item.font(), LEFT + i * TAB_STOP, baseline, cells[i] );
                        }
                }
            }
            text( out, FONT_FOOTER, LEFT, FOOTER, "Page " + pageNr + " of " + section.pages.size() );
            return out;
        }

        /**
         * Writes a colour token.
         * @param out the stream
         * @param token 17 for the stroke (and text), 18 for the fill
         * @param argb the colour
         */
        private static void color( MemoryStream out, int token, int argb ) {
            int pos = beginToken( out, token );
            out.writeRawInt( argb );
            endToken( out, pos );
        }

        /**
         * Writes the font selection 16 and the text 31; an empty text is left out.
         * @param out the stream
         * @param font the font index
         * @param x the left of the text in twips
         * @param baseline the baseline in twips
         * @param text the text
         */
        private static void text( MemoryStream out, int font, int x, int baseline, String text ) {
            if( text.isEmpty() ) {
                return;
            }
            int pos = beginToken( out, 16 );
            out.writeInt( font );
            endToken( out, pos );
            pos = beginToken( out, 31 );
            out.writeInt( x );
            out.writeInt( baseline );
            out.writeInt( 0 ); // unused
            out.writeInt( 0 ); // rotation 0, horizontal
            out.writeInt( 0 ); // no fit width
            out.writeInt( 0 );
            out.writeString( text );
            endToken( out, pos );
        }

        /**
         * @param font the font index
         * @param text the text
         * @return the width of the text in twips
         */
        private static int width( int font, String text ) {
            Font f = new Font( FONT_NAMES[font], FONT_STYLES[font] & 3, FONT_SIZES[font] );
            return (int)Math.ceil( f.getStringBounds( text, FRC ).getWidth() );
        }

        /**
         * Writes the group tree: token 60 per node, the report as root (level 0), the group
         * headings as levels 1 and 2; a group ends where the next group of its level or above
         * starts.
         * @return the stream
         */
        MemoryStream groupTree() {
            MemoryStream out = beginStream();
            writeVersion( out );
            List<Item> groups = new ArrayList<>();
            for( List<Item> items : section.pages ) {
                for( Item item : items ) {
                    if( item.kind == Item.GROUP || item.kind == Item.SUBGROUP ) {
                        groups.add( item );
                    }
                }
            }
            int lastPage = section.pages.size();
            node( out, 0, fill( report.title ), 1, 0, lastPage, PAGE_HEIGHT );
            for( int i = 0; i < groups.size(); i++ ) {
                Item group = groups.get( i );
                int level = group.kind == Item.GROUP ? 1 : 2;
                int endPage = lastPage, endY = BOTTOM;
                for( int k = i + 1; k < groups.size(); k++ ) {
                    Item next = groups.get( k );
                    if( ( next.kind == Item.GROUP ? 1 : 2 ) <= level ) {
                        endPage = next.page + 1;
                        endY = next.top;
                        break;
                    }
                }
                node( out, level, fill( group.text ), group.page + 1, group.top, endPage, endY );
            }
            return out;
        }

        /**
         * Writes one node of the group tree.
         */
        private static void node( MemoryStream out, int level, String name, int startPage, int startY, int endPage, int endY ) {
            int pos = beginToken( out, 60 );
            out.writeInt( level );
            out.writeString( name );
            out.writeInt( startPage );
            out.writeInt( startY );
            out.writeInt( endPage );
            out.writeInt( endY );
            out.writeInt( 0 );
            endToken( out, pos );
        }

        /**
         * Searches the pages with the product's search over token streams.
         * @param phrase the text to search
         * @param startPage the 1-based page to start at
         * @param flags 1 whole word, 2 case sensitive, 4 regular expression
         * @return the search answer, tokens 50 and 51
         */
        byte[] search( String phrase, int startPage, int flags ) {
            // SearchHandler asks only for the page data (null after the last page); a proxy serves
            // it, so the stand-in does not depend on the other members of RenderData.
            RenderData data = (RenderData)Proxy.newProxyInstance( RenderData.class.getClassLoader(), new Class<?>[] { RenderData.class },
                ( proxy, method, args ) -> {
                    if( !method.getName().equals( "getPageData" ) ) {
                        throw new UnsupportedOperationException( method.getName() );
                    }
                    int page = (Integer)args[0];
                    return page >= 1 && page <= section.pages.size() ? finishStream( page( page ) ) : null;
                } );
            return new SearchHandler( data ).search( phrase, startPage, flags );
        }

        /**
         * @return the report as CSV: per text line its page, group, subgroup and cells
         */
        String csv() {
            StringBuilder csv = new StringBuilder( "Page,Group,Subgroup,Text\r\n" );
            String group = "", subgroup = "";
            for( List<Item> items : section.pages ) {
                for( Item item : items ) {
                    String text = fill( item.text );
                    if( item.kind == Item.GROUP ) {
                        group = text;
                        subgroup = "";
                    } else if( item.kind == Item.SUBGROUP ) {
                        subgroup = text;
                    } else if( text != null && !text.isEmpty() ) {
                        csv.append( item.page + 1 ).append( ',' ).append( csvField( group ) ).append( ',' ).append( csvField( subgroup ) );
                        for( String cell : text.split( "\t" ) ) {
                            csv.append( ',' ).append( csvField( cell ) );
                        }
                        csv.append( "\r\n" );
                    }
                }
            }
            return csv.toString();
        }

        /**
         * @param field a field
         * @return the field, quoted if needed
         */
        private static String csvField( String field ) {
            if( field.indexOf( ',' ) < 0 && field.indexOf( '"' ) < 0 && field.indexOf( '\n' ) < 0 ) {
                return field;
            }
            return '"' + field.replace( "\"", "\"\"" ) + '"';
        }

        /**
         * @return the report as plain text, the pages separated by a form feed
         */
        String text() {
            StringBuilder text = new StringBuilder();
            for( int p = 0; p < section.pages.size(); p++ ) {
                if( p > 0 ) {
                    text.append( '\f' );
                }
                for( Item item : section.pages.get( p ) ) {
                    text.append( item.kind == Item.LINE ? "----------------------------------------" : fill( item.text ) ).append( '\n' );
                }
            }
            return text.toString();
        }
    }
}
