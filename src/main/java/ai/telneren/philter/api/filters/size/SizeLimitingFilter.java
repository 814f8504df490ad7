package ai.telneren.philter.api.filters.size;

import ai.telneren.philter.api.filters.RequestPaths;
import ai.telneren.philter.model.Constants;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Wraps each request so its body can be read only up to a byte limit. POST requests to the
 * document endpoints get Constants.MAX_FILE_SIZE_BYTES and every other request gets
 * Constants.MAX_FILE_SIZE_BYTES_OTHER.
 */
public class SizeLimitingFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SizeLimitingFilter.class);

    // The application's exception handlers, used to turn a failure in the chain into a response.
    private final HandlerExceptionResolver resolver;

    public SizeLimitingFilter(@Qualifier("handlerExceptionResolver")
                              final HandlerExceptionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {

        final String uri = RequestPaths.of(request);
        final String method = request.getMethod();

        // Default to the documents size if the request is a POST and the uri is in the documents endpoints.
        final long maxFileSizeToUse = "POST".equalsIgnoreCase(method) && FilterConstants.DOCUMENT_ENDPOINTS.contains(uri) ?
                Constants.MAX_FILE_SIZE_BYTES : Constants.MAX_FILE_SIZE_BYTES_OTHER;

        LOGGER.debug("Applying a {} byte size limit to {} {}", maxFileSizeToUse, method, uri);

        // A limit of zero or less turns the check off, and the request goes down the chain
        // unwrapped.
        if (maxFileSizeToUse > 0) {

            try {

                SizeLimitingRequestWrapper wrappedRequest = new SizeLimitingRequestWrapper(request, maxFileSizeToUse);
                filterChain.doFilter(wrappedRequest, response);

            } catch (final Exception e) {

                // The resolver gets the original request, not the wrapper. A null handler is
                // passed because no controller has been chosen at this point.
                final ModelAndView modelAndView = resolver.resolveException(request, response, null, e);

                // If modelAndView is null, the exception was not handled.
                // Re-throw the exception if it was not handled.
                if (modelAndView == null) {
                    // An exception no resolver handled leaves this filter unchanged. A handled one
                    // ends here, with the resolver having written the response.
                    throw e;
                }

            }

        } else {

            // Continue the chain without checking
            filterChain.doFilter(request, response);

        }

    }

}
