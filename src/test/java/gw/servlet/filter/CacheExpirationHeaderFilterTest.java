/*
 * Tests the filter that adds a Cache-Control max-age header for a request URI, by building it from
 * mocked init parameters and passing mocked requests through doFilter. Each test checks the header
 * value in seconds for one kind of file (listed forever-cached files, fonts, theme images), or
 * checks that no header is set.
 */
package gw.servlet.filter;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Tests {@link CacheExpirationHeaderFilter} through init and doFilter, as a servlet container calls it.
 */
public class CacheExpirationHeaderFilterTest {

    /**
     * Creates a filter initialised with the given init-param names and values.
     */
    private static CacheExpirationHeaderFilter filter(String... parameters) throws Exception {
        FilterConfig filterConfig = mock(FilterConfig.class);
        // Parameters come in name/value pairs, so an odd count fails at parameters[i + 1]; any
        // name not stubbed here returns null from the mock, which is how filter() with no
        // arguments gets every default.
        for (int i = 0; i < parameters.length; i += 2) {
            when(filterConfig.getInitParameter(parameters[i])).thenReturn(parameters[i + 1]);
        }
        CacheExpirationHeaderFilter filter = new CacheExpirationHeaderFilter();
        filter.init(filterConfig);
        return filter;
    }

    /**
     * Filters a request for the URI and returns the response, after checking that the chain was called.
     */
    private static HttpServletResponse request(CacheExpirationHeaderFilter filter, String uri) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        when(request.getRequestURI()).thenReturn(uri);
        filter.doFilter(request, response, chain);
        // Every request must still reach the chain, whether or not a header was added.
        verify(chain).doFilter(request, response);
        return response;
    }

    @Test
    public void cachedForeverFileGetsOneYear() throws Exception {
        CacheExpirationHeaderFilter filter = filter(CacheExpirationHeaderFilter.CACHED_FOREVER_FILES, "lib.js, , app.js");
        // 31536000 is 365 days × 86400 seconds.
        verify(request(filter, "/js/app.js")).addHeader("Cache-Control", "max-age=31536000");
        // The blank entry between the commas must not match, so a URI ending in a slash gets no
        // header.
        verify(request(filter, "/js/"), never()).addHeader(anyString(), anyString());
    }

    @Test
    public void fontGetsDefaultOrConfiguredDays() throws Exception {
        // With no parameters, fonts get 30 days: 30 × 86400 = 2592000.
        verify(request(filter(), "/fonts/a.woff")).addHeader("Cache-Control", "max-age=2592000");
        CacheExpirationHeaderFilter filter = filter(CacheExpirationHeaderFilter.FONT_CACHE_DURATION, "2");
        // The duration is read as days: 2 × 86400 = 172800.
        verify(request(filter, "/fonts/a.ttf")).addHeader("Cache-Control", "max-age=172800");
    }

    @Test
    public void imageIsCachedOnlyUnderThemePath() throws Exception {
        CacheExpirationHeaderFilter filter = filter();
        verify(request(filter, "/themes/Titanium/resources/logo.png")).addHeader("Cache-Control", "max-age=86400");
        // The same image name outside the theme resources path gets no header.
        verify(request(filter, "/img/logo.png"), never()).addHeader(anyString(), anyString());
    }

    @Test
    public void otherFileGetsNoHeader() throws Exception {
        verify(request(filter(), "/app.js"), never()).addHeader(anyString(), anyString());
    }

    @Test
    public void badOrZeroDurationFallsBackToDefault() throws Exception {
        // A value that is not a number and a value of zero should both leave the defaults of 30
        // days for fonts and 1 day for images.
        CacheExpirationHeaderFilter filter = filter(CacheExpirationHeaderFilter.FONT_CACHE_DURATION, "ten",
                CacheExpirationHeaderFilter.IMAGE_CACHE_DURATION, "0");
        verify(request(filter, "/fonts/a.woff")).addHeader("Cache-Control", "max-age=2592000");
        verify(request(filter, "/themes/Titanium/resources/a.gif")).addHeader("Cache-Control", "max-age=86400");
    }
}
