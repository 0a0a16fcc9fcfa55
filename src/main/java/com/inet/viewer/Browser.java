package com.inet.viewer;

import java.net.MalformedURLException;
import java.util.Properties;

/**
 * Shows a URL to the user.
 */
public interface Browser {

    /**
     * Shows the URL with the properties as query parameters.
     * @param base the URL without query
     * @param p the parameters, can be null
     * @throws MalformedURLException if the URL is not valid
     */
    void showUrl( String base, Properties p ) throws MalformedURLException;
}
