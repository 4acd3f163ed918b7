/*
 * Adds a Cache-Control max-age header to HTTP responses based on the last path segment of the
 * request URI, then always passes the request down the chain. init reads the init parameters once
 * into fields that doFilter later only reads: font and image lifetimes in days, converted to
 * seconds, and a set of file names cached for a year. For each request, determineCacheDuration
 * checks that set first, then the extension. Images get a lifetime only under the theme resources
 * path.
 */
package gw.servlet.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter to set the cache expiration header based on the URI of a resource.
 */
public class CacheExpirationHeaderFilter implements Filter {
    /**
     * 86,400 seconds; the year constant derived from it is 31,536,000.
     */
    private static final long SECONDS_PER_DAY = 24 * 60 * 60;
    private static final long SECONDS_PER_YEAR = 365 * SECONDS_PER_DAY;

    private static final Set<String> FONT_TYPES = new HashSet<String>(Arrays.asList("woff", "ttf"));
    private static final Set<String> IMAGE_TYPES = new HashSet<String>(Arrays.asList("png", "jpg", "jpeg", "gif"));

    public static final String FONT_CACHE_DURATION = "font-cache-duration";
    public static final String IMAGE_CACHE_DURATION = "image-cache-duration";
    public static final String CACHED_FOREVER_FILES = "cached-forever-files";

    private Set<String> _cachedForeverFiles;
    private long _fontCacheDuration;
    private long _imageCacheDuration;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Defaults are 30 days for fonts and 1 day for images, so without parameters fonts get
        // max-age=2592000 and images max-age=86400.
        _fontCacheDuration = readCacheParameter(filterConfig, FONT_CACHE_DURATION, 30);
        _imageCacheDuration = readCacheParameter(filterConfig, IMAGE_CACHE_DURATION, 1);

        _cachedForeverFiles = new HashSet<String>();
        String cachedForeverFilesString = filterConfig.getInitParameter(CACHED_FOREVER_FILES);
        if (cachedForeverFilesString != null) {
            // Names are trimmed so "a.js, b.css" works; empty entries are skipped, so a URI ending
            // in '/' is never cached forever.
            String[] fileNames = cachedForeverFilesString.split(",");
            for (String fileName : fileNames) {
                if (!fileName.trim().isEmpty()) {
                    _cachedForeverFiles.add(fileName.trim());
                }
            }
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        if (servletResponse instanceof HttpServletResponse) {
            // Only the response type is checked before the request is cast.
            long cacheDuration = determineCacheDuration(((HttpServletRequest) servletRequest).getRequestURI());
            if (cacheDuration > -1) {
                ((HttpServletResponse) servletResponse).addHeader("Cache-Control", "max-age=" + cacheDuration);
            }
        }

        // Runs whether or not a header was added, and after it, so the header is present before
        // later filters or the servlet write the response.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private long determineCacheDuration(String resourceURI) {
        // With no '/' in the URI, lastIndexOf returns -1 and the whole URI is used as the name.
        String resourceName = resourceURI.substring(resourceURI.lastIndexOf('/') + 1);
        // Checked before the extension, so a listed font or image gets a year rather than its
        // configured duration.
        if (_cachedForeverFiles.contains(resourceName)) {
            // Return 1 year (which is extreme).
            return SECONDS_PER_YEAR;
        }

        int extensionIndex = resourceName.lastIndexOf('.');
        // With no '.', the index is -1 and the whole name becomes the suffix: "logo.png" gives
        // "png", while "README" gives "README", which matches no type.
        String fileSuffix = resourceName.substring(extensionIndex + 1);
        if (FONT_TYPES.contains(fileSuffix)) {
            return _fontCacheDuration;
        } else if (IMAGE_TYPES.contains(fileSuffix) && isThemeImage(resourceURI)) {
            return _imageCacheDuration;
        }

        // -1 means no cache directive
        return -1;
    }

    private boolean isThemeImage(String resourceURI) {
        // Matches the path anywhere in the URI, not only as a prefix.
        return resourceURI.contains("themes/Titanium/resources");
    }

    @Override
    public void destroy() {
        // Nothing to do
    }

    private long readCacheParameter(FilterConfig filterConfig, String parameterName, int defaultValue) {
        int cacheDurationDays = defaultValue;
        String cacheDurationDaysString = filterConfig.getInitParameter(parameterName);
        if (cacheDurationDaysString != null) {
            try {
                cacheDurationDays = Integer.parseInt(cacheDurationDaysString);
                // A nonpositive or unparsable value falls back to the default, so "0" and "abc"
                // both yield it.
                if (cacheDurationDays <= 0) {
                    cacheDurationDays = defaultValue;
                }
            } catch (NumberFormatException e) {
                // Bad parameter
            }
        }
        // The long constant widens the int before multiplying, so 30 days becomes 2,592,000
        // seconds.
        return cacheDurationDays * SECONDS_PER_DAY;
    }
}
