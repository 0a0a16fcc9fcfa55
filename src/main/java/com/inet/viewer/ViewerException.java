package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * This Exception includes some additional information about the server.
 */
@JsonData
@PublicApi
public class ViewerException extends RuntimeException implements HasErrorCode, Serializable {

	private static final long serialVersionUID = 8174976235156271L;

	private int errorCode;

	String format;
	String srvVersion;
	String srvJVM;
	String srvOS;
	int srvCache;
	String stacktrace;

	private PromptData[] prompts = null;

	private String supportEmail;

	private boolean needPrompts = false;

	/**
	 * This constructor has no stacktrace or support email, so the public constructors each add
	 * their own extra fields.
	 */
	private ViewerException( int errorCode, String message, String format, String srvVersion, String srvJVM, String srvOS, int srvCache ) {
		super( message );
		this.errorCode = errorCode;
		this.format = format;
		this.srvVersion = srvVersion;
		this.srvJVM = srvJVM;
		this.srvOS = srvOS;
		this.srvCache = srvCache;
	}

	/**
	 * Create an exception
	 * 
	 * @param errorCode
	 *            the error code see {@link HasErrorCode#getErrorCode()}
	 * @param message
	 *            the messge thatis display for this error
	 * @param format
	 *            the format of the renderer data
	 * @param srvVersion
	 *            the report engine server version
	 * @param srvJVM
	 *            the server java system
	 * @param srvOS
	 *            the server os
	 * @param srvCache
	 *            if the server caches the ViewerException.
	 * @param stacktrace
	 *            the stacktrace. only for debug
	 */
	public ViewerException( int errorCode, String message, String format, String srvVersion, String srvJVM, String srvOS, int srvCache, String stacktrace ) {
		// The cast to String selects the supportEmail overload over the one taking a Throwable
		// cause.
		this(errorCode, message, format, srvVersion, srvJVM, srvOS, srvCache, stacktrace, (String) null );
	}

	ViewerException( int errorCode, String message, String format, String srvVersion, String srvJVM, String srvOS, int srvCache, String stacktrace, String supportEmail ) {
		this( errorCode, message, format, srvVersion, srvJVM, srvOS, srvCache );
		this.stacktrace = stacktrace;
		this.supportEmail = supportEmail;
	}

	/**
     * Creates a ViewerException that wraps another exception.
     * 
     * @param errorCode
     *            the error code see {@link HasErrorCode#getErrorCode()}
     * @param message
	 *            the messge that is display for this error
     * @param format
     *            the format of the renderer data
     * @param srvVersion
     *            the version of the server
     * @param srvJVM
     *            the version of the JVM
     * @param srvOS
     *            the name of the OS
     * @param srvCache
     *            if the Exception should be cached
     * @param cause
     *            the original exception 
     * */
	public ViewerException( int errorCode, String message, String format, String srvVersion, String srvJVM, String srvOS, int srvCache, Throwable cause ) {
		this( errorCode, message, format, srvVersion, srvJVM, srvOS, srvCache );
		// Cause is set through initCause, because the base constructor used here only takes a
		// message.
		initCause( cause );
	}

	/**
     * creates a ViewerException that wraps another exception.
     * 
     * @param errorCode
     *            the error code see {@link HasErrorCode#getErrorCode()}
     * @param message
	 *            the messge that is display for this error
     * @param format
     *            the format of the renderer data
     * @param srvVersion
     *            the version of the server
     * @param srvJVM
     *            the version of the JVM
     * @param srvOS
     *            the name of the OS
     * @param srvCache
     *            if the Exception should be cached
     * @param protocol
     *            the version of the used protocol
     * @param cause
     *            the original exception 
     * */
	public ViewerException( int errorCode, String message, String format, String srvVersion, String srvJVM, String srvOS, int srvCache, String protocol, Throwable cause ) {
		this( errorCode, message, format, srvVersion, srvJVM, srvOS, srvCache, protocol, cause, null );
	}

	/**
     * creates a ViewerException that wraps another exception.
     * 
     * @param errorCode
     *            the error code see {@link HasErrorCode#getErrorCode()}
     * @param message
	 *            the messge that is display for this error
     * @param format
     *            the format of the renderer data
     * @param srvVersion
     *            the version of the server
     * @param srvJVM
     *            the version of the JVM
     * @param srvOS
     *            the name of the OS
     * @param srvCache
     *            if the Exception should be cached
     * @param protocol
     *            the version of the used protocol
     * @param cause
     *            the original exception 
     * @param supportEmail
     *            the support email
     * */
	public ViewerException( int errorCode, String message, String format, String srvVersion, String srvJVM, String srvOS, int srvCache, String protocol, Throwable cause, String supportEmail ) {
		this( errorCode, message, format, srvVersion, srvJVM, srvOS, srvCache, cause );
		// Creating this exception records the protocol and server version globally as a side
		// effect.
		ViewerUtils.setVersionInfo( protocol, srvVersion );
		this.supportEmail = supportEmail;
	}

	/**
     * Create a exception without reference to the server
     * 
     * @param message
	 *            the messge that is display for this error
     * */
	public ViewerException( String message ) {
		super( message );
	}

	/**
     * Create a exception without reference to the server
     * 
     * @param message
	 *            the messge that is display for this error
     * @param cause
     *            the original exception 
     * */
	public ViewerException( String message, Throwable cause ) {
		super( message, cause );
	}

	/**
     * Create a new ViewerException object.
     *
     * @param cause Throwable
     * @return ViewerException
     */
    public static ViewerException createViewerException( Throwable cause ) {
        if( cause instanceof ViewerException ) {
            // An existing ViewerException is returned as it is, so it is never wrapped twice.
            return (ViewerException)cause;
        }
        return new ViewerException( getErrorMessage( cause ), cause );
    }

    /**
     * Create a new ViewerException object and sets a new message.
     *
     * @param message String
     * @param cause Throwable
     * @return ViewerException
     */
    public static ViewerException createViewerExceptionWithMessage( String message, Throwable cause ) {
        if( cause instanceof ViewerException ) {
            ViewerException ve = (ViewerException)cause;
            // The server details are kept while the new message is added in front. The cause and
            // the support email are not carried over.
            return new ViewerException( ve.errorCode, message + "\n" + ve.getMessage(), ve.format, ve.srvVersion,
                    ve.srvJVM, ve.srvOS, ve.srvCache, ve.stacktrace );
        }
        return new ViewerException( message, cause );
    }

    /**
     * Get the error code that is used to create the localized version of the message
     * 
     * @return the error code
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Extracts a meaningful error message from an exception.
     * 
     * @param t the exception
     * @return Error Message as String
     */
    public static String getErrorMessage( Throwable t ) {
        String message = t.getLocalizedMessage();
        // A message is only trusted when it has at least 20 characters and a space; shorter ones
        // are treated as bare codes or file names.
        if( message != null && message.length() >= 20 && message.indexOf( ' ' ) >= 0 ) {
            // if the exception allready has an reasonable long message
            // then use this message
            return message;
        }
        String className = t.getClass().getName();
        className = className.substring( className.lastIndexOf( '.' ) + 1 );

        // The name is compared as a simple name, so any class called ReportException matches
        // regardless of package.
        if( t instanceof ViewerException || className.equals( "ReportException" ) ) {
            // the message of these exceptions is used as is
            return message != null ? message : "";
        }

        // else create message of the Exception name
        StringBuilder sb = new StringBuilder();
        // Splits at each lower-to-upper case change. For example, "FileNotFoundException" becomes
        // "File", "Not", "Found", "Exception", which gives "File Not Found".
        String[] parts = className.split( "(?<=[a-z])(?=[A-Z])" );
        // split the class name into words at the upper case letters
        for( String s : parts ) {
            // skip the Exception at the end
            if( !s.equals( "Exception" ) || sb.length() <= 0 ) {
                // Add a space before a word
                if( sb.length() > 0 ) {
                    sb.append( " " );
                }
                sb.append( s );
            }
        }
        if( message != null ) {
            sb.append( ": " ).append( message );
        }
        return sb.toString();
    }

    public ViewerException(PromptData[] prompts) {
        // This marks a request for prompt values rather than a failure; callers check
        // isNeedPrompts.
        super("NeedsPrompts");
        this.setPrompts(prompts);
        this.setNeedPrompts(true);
        ViewerUtils.debug("Creating Viewer Exception - PROMPTS!");
    }
    
    /**
     * Prompts...
     * 
     * @param prompts an array of PromptData Object...
     */
    public void setPrompts(PromptData[] prompts)
    {
        this.prompts = prompts; 
    }
    
    /**
     * 
     * @return The Prompts...
     */
    public PromptData[] getPrompts()
    {
        return prompts;
    }
    
    /**
     * 
     * @param needPrompts Need Prompts
     */
    public void setNeedPrompts(boolean needPrompts)
    {
        this.needPrompts = needPrompts;
    }
    
    /**
     * @return Returns the needPrompts.
     */
    public boolean isNeedPrompts()
    {
        return needPrompts;
    }

    /**
     * @return the supportEmail
     */
    String getSupportEmail() {
        return supportEmail;
    }

}
