package com.inet.viewer;

public class PingLoader extends Loader {
  /**
   * Token 120 carries a boolean. A true value, and every other token, goes on to Loader.
   */
  protected boolean load( int token ) {
    /*
     * Ping result: false means the report was removed from the server cache.
     */
    if( token == 120 && !readBoolean() ) {
      throw new ViewerException( "The report has been removed from the server cache. This message should not be visible." );
    }
    return super.load( token );
  }

}
