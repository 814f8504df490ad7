package ai.telneren.philter.api.filters;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.util.UrlPathHelper;

/**
 * The path of a request as the filters compare it.
 */
public final class RequestPaths {

    /**
     * Holds only a static method, so it is never instantiated.
     */
    private RequestPaths() {
    }

    /**
     * @return the path within the application, without the context path and ";" parameters,
     * decoded and with repeated slashes collapsed, such as /api/pii-counts
     */
    public static String of(final HttpServletRequest request) {
        // Every filter goes through this one shared helper, so they all derive the same path from
        // the same request.
        return UrlPathHelper.defaultInstance.getPathWithinApplication(request);
    }

}
