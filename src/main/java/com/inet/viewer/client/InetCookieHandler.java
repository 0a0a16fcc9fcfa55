/*
 * Keeps an in-memory list of HTTP cookies and connects it to the JDK's java.net.CookieHandler
 * hooks. put reads Set-Cookie response headers into the list, and get builds the Cookie request
 * header from the stored entries that match a URI. Each raw header string is parsed by the nested
 * Cookie class, which records the origin URI, name, value, path and expiry, and later decides
 * whether it applies to a request. The list can be seeded from a ';'-separated string, either per
 * instance through create or, for handlers built later with the no-argument constructor, through
 * setInitialCookie. After construction, put, get and clear all lock on the list itself.
 */
package com.inet.viewer.client;

import com.inet.annotations.InternalApi;
import com.inet.viewer.ViewerUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class InetCookieHandler extends CookieHandler {

    /**
     * One stored cookie, bound to the URI it was received from. The domain attribute is only
     * checked, never stored, so matching always uses the exact host of that URI.
     */
    private static class Cookie {
        private String name;
        private String value;
        private URI uri;
        private Date expires;
        private String path;

        // Each cookie has its own formatters, since a SimpleDateFormat must not be shared between
        // threads; the dates are in GMT.
        private DateFormat rfc1123Format = new SimpleDateFormat("E, dd MMM yyyy k:m:s 'GMT'", Locale.US);
        private DateFormat netscapeFormat = new SimpleDateFormat("E, dd-MMM-yyyy k:m:s 'GMT'", Locale.US);
        {
            rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
            netscapeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        /**
         * Parses "NAME=VALUE; attr=val; ..." and splits only on ';'. Attributes without '=' (such
         * as "Secure") and unknown keys are ignored. Path defaults to "/" and expiry to null. A
         * first part with no '=' makes substring(0, -1) throw, and callers catch that as a
         * RuntimeException.
         */
        public Cookie(URI uri, String cookie) {
            String[] parts = cookie.split(";");
            // parse NAME=VALUE [; other fields]

            String mainValue = parts[0].trim();

            expires = null;
            path = "/";

            this.uri = uri;

            // Splits at the first '=' only, so for "a=b=c" the name is "a" and the value is "b=c".
            int p = mainValue.indexOf('=');
            name = mainValue.substring(0, p);
            value = mainValue.substring(p + 1);

            for (int i = 1; i < parts.length; i++) {
                String otherValue = parts[i].trim();
                p = otherValue.indexOf('=');
                if (p != -1) {
                    String field = otherValue.substring(0, p);
                    String fieldValue = otherValue.substring(p + 1);

                    if (field.equalsIgnoreCase("domain")) {
                        String hostDomain = uri.getHost();
                        // sanity check for wrong domain
                        if (!hostDomain.equals(fieldValue)) {
                            if (!fieldValue.startsWith(".")) {
                                fieldValue = "." + fieldValue;
                            }
                            if (!hostDomain.substring(hostDomain.indexOf('.')).equals(fieldValue)) {
                                throw new IllegalArgumentException("Trying to set foreign cookie");
                            }
                        }
                    } else if (field.equalsIgnoreCase("path")) {
                        path = fieldValue;
                    } else if (field.equalsIgnoreCase("expires")) {
                        // Tries the space-separated RFC 1123 form first, then the dash-separated
                        // Netscape form. If neither parses, the whole cookie is rejected rather
                        // than stored without an expiry.
                        try {
                            expires = rfc1123Format.parse(fieldValue);
                        } catch (ParseException e) {
                            try {
                                expires = netscapeFormat.parse(fieldValue);
                            } catch (ParseException e2) {
                                throw new IllegalArgumentException("Bad date format in header: " + fieldValue);
                            }
                        }
                    }
                }
            }
        }

        public boolean isExpired() {
            if (expires == null) {
                return false; // never expires
            }
            return new Date().after(expires);
        }

        /**
         * @return Cookie name
         */
        public String getName() {
            return name;
        }

        /**
         * @return Origin
         */
        public URI getUri() {
            return uri;
        }

        /**
         * @return cookie path
         */
        public String getPath() {
            return path;
        }

        /**
         * A cookie applies only if it has not expired, the host matches exactly (both hosts may be
         * null), the effective ports are equal, and the request path starts with the cookie path.
         */
        public boolean matches(URI toUri) {
            if (isExpired()) {
                return false;
            }

            String host = toUri.getHost();
            if (host == null) {
                if (uri.getHost() != null) {
                    return false;
                }
            } else {
                if (!host.equals(uri.getHost())) {
                    return false;
                }
            }

            // port must match
            if (getEffectivePort(uri) != getEffectivePort(toUri)) {
                return false;
            }

            String path = toUri.getPath();
            if (path == null) {
                path = "/";
            }
            // This is a plain string prefix test, so path "/app" also matches "/application". A
            // request URI without a path is treated as "/".
            return path.startsWith(this.path);
        }

        /**
         * Fills in 443 for https and 80 for http when the URI has no explicit port. Any other
         * scheme keeps -1, so two port-less URIs with such schemes compare as equal.
         */
        private int getEffectivePort(URI generalURI) {
            int port = generalURI.getPort();
            if (port == -1) {
                if ("https".equalsIgnoreCase(generalURI.getScheme())) {
                    port = 443;
                } else if ("http".equalsIgnoreCase(generalURI.getScheme())) {
                    port = 80;
                }
            }
            return port;
        }

        /**
         * Yields the "name=value" form used both in the Cookie request header and as the duplicate
         * key in get.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name);
            sb.append("=");
            sb.append(value);
            return sb.toString();
        }
    }

    /**
     * Shared cookie store in insertion order. Every access outside the constructor synchronizes on
     * this list.
     */
    private List<Cookie> cookies = new LinkedList<>();

    /**
     * The initial cookies are copied into the handler's own list, so later changes to the list
     * passed in do not affect this handler.
     */
    private InetCookieHandler(@Nullable List<Cookie> initialCookies) {
        if (initialCookies != null) {
            cookies.addAll(initialCookies);
        }
    }

    /**
     * @param url the url to derive the initial cookies from
     * @param cookieValue the initial cookies, separated by ';'
     * @return an instance of {@link InetCookieHandler}
     */
    public static @Nonnull InetCookieHandler create(@Nonnull URL url, String cookieValue) {
        List<Cookie> initialCookies = null;
        // If the URL cannot be converted to a URI, the error is logged, initialCookies stays null
        // and the handler starts empty.
        try {
            initialCookies = parseCookies(url.toURI(), cookieValue);
        } catch (URISyntaxException e) {
            ViewerUtils.error("Invalid url: " + url + "\n" + e);
        }
        return new InetCookieHandler(initialCookies);
    }

    public InetCookieHandler() {
        this(defaultCookies);
    }

    /**
     * Seed list read by every later no-argument construction. It stays null until setInitialCookie
     * is called.
     */
    private static List<Cookie> defaultCookies;

    /**
     * Affects only handlers created after this call. Handlers that already exist keep their own
     * copy.
     */
    public static void setInitialCookie(URI uri, String cookie) {
        defaultCookies = parseCookies(uri, cookie);
    }

    /**
     * Treats every ';'-separated part as a separate cookie, so attributes cannot be given here.
     * "a=1; path=/x" yields two cookies named "a" and "path". Parts that fail to parse are logged
     * and skipped, and a null value gives an empty list.
     */
    private static @Nonnull ArrayList<Cookie> parseCookies(URI uri, String cookieValue) {
        ArrayList<Cookie> initialCookies = new ArrayList<>();
        if (cookieValue != null) {
            String[] parts = cookieValue.split(";");
            // each part is parsed as its own cookie

            for (String part : parts) {
                String cookie = part.trim();
                try {
                    Cookie initialCookie = new Cookie(uri, cookie);
                    initialCookies.add(initialCookie);
                } catch (RuntimeException e) {
                    ViewerUtils.error("Invalid cookie: " + cookie + "\n" + e);
                }
            }
        }
        return initialCookies;
    }

    public void clear() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // determine all cookies to put
        List<String> cookiesToPut = null;
        // The header key is matched case-insensitively, and only the first Set-Cookie entry found
        // is used.
        if (responseHeaders != null) {
            // case insensitive search for Set-Cookie header
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                    cookiesToPut = entry.getValue();
                    break;
                }
            }
        } else {
            // no headers: drop the first cookie stored for this host and scheme
            synchronized (cookies) {
                // When the headers map is null, the first stored cookie with the same host and
                // scheme is removed, regardless of name or path.
                Iterator<Cookie> iter = cookies.iterator();
                while (iter.hasNext()) {
                    Cookie cookie = iter.next();
                    if (uri.getHost().equals(cookie.getUri().getHost())
                            && uri.getScheme().equals(cookie.getUri().getScheme())) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
        if (cookiesToPut != null) {
            synchronized (cookies) {
                for (String cookie : cookiesToPut) {
                    // create new cookie
                    Cookie newCookie;
                    try {
                        newCookie = new Cookie(uri, cookie);
                    } catch (RuntimeException e) {
                        ViewerUtils.error("Invalid cookie: " + cookie + "\n" + e);
                        continue;
                    }
                    // remove current cookie if any
                    Iterator<Cookie> iter = cookies.iterator();
                    while (iter.hasNext()) {
                        Cookie oldCookie = iter.next();
                        // A new cookie replaces an old one with the same path, name, host, scheme
                        // and raw port. Here -1 and an explicit 80 count as different. Only the
                        // first match is removed, and the new cookie goes to the end of the list.
                        if (newCookie.getPath().equals(oldCookie.getPath()) && newCookie.getName().equals(oldCookie.getName())
                                && newCookie.getUri().getHost().equals(oldCookie.getUri().getHost())
                                && newCookie.getUri().getScheme().equals(oldCookie.getUri().getScheme())
                                && newCookie.getUri().getPort() == oldCookie.getUri().getPort()) {
                            iter.remove();
                            break;
                        }
                    }
                    // add new cookie
                    cookies.add(newCookie);
                }
            }
        }
    }

    /**
     * Produces a copy of the request headers plus a Cookie entry, leaving the caller's map
     * unchanged.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        StringBuilder sb = new StringBuilder();
        synchronized (cookies) {
            // apply each of them that match
            Set<String> seenCookies = new HashSet<>();
            Iterator<Cookie> iter = cookies.iterator();
            while (iter.hasNext()) {
                Cookie cookie = iter.next();
                if (cookie == null) {
                    continue;
                }
                // Expired cookies are pruned here as a side effect of reading, using the iterator
                // so the list can be changed safely while walking it.
                if (cookie.isExpired()) {
                    iter.remove();
                } else if (cookie.matches(uri)) {
                    String sCookie = cookie.toString();
                    // Matching cookies with the same name=value text are sent only once. For
                    // example, two stored "a=b" entries with paths "/" and "/x" give a single
                    // "a=b".
                    if (seenCookies.contains(sCookie)) {
                        continue;
                    }
                    // Values are joined with ';' and no space, for example "a=b;c=d".
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(sCookie);
                    seenCookies.add(sCookie);
                }
            }
        }
        Map<String, List<String>> headers = new HashMap<>(requestHeaders);
        // When nothing matches, no Cookie key is added, and any Cookie entry the caller already
        // passed in is kept as it is.
        if (sb.length() > 0) {
            headers.put("Cookie", Collections.singletonList(sb.toString()));
        }
        return Collections.unmodifiableMap(headers);
    }

    static {
        // Runs once when the class loads. It parses a sample cookie, then calls get and put on a
        // fresh handler with an empty header map, so put finds no Set-Cookie and stores nothing.
        // Any exception is only printed.
        try {
            URI uri = new URI("http://localhost/");
            Map<String, List<String>> headers = new HashMap<>();
            new Cookie(uri, "a=b;path=b").toString();
            InetCookieHandler cookieHandler = new InetCookieHandler();
            cookieHandler.get(uri, headers);
            cookieHandler.put(uri, headers);
        } catch (Exception e) {
            ViewerUtils.printStackTrace(e);
        }
    }

}
