package ai.telneren.philter.api.security;

import ai.telneren.philter.api.controllers.AbstractApiController;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.model.ApiKeyScope;
import ai.telneren.philter.model.exceptions.UnauthorizedException;
import ai.telneren.philter.services.RequestIdGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Runs before every handler. It gives the request its "requestId" attribute, and for a handler
 * marked {@link RequiresScope} it refuses a caller whose API key does not hold the scopes: 401 when
 * there is no usable key, 403 when a scope is missing.
 */
public class ScopeInterceptor implements HandlerInterceptor {

    /**
     * The request attribute the controllers read the request id from.
     */
    private static final String REQUEST_ID = "requestId";

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                             final Object handler) {

        // Set before any early return, so every request reaching a handler has an id, scoped or
        // not.
        request.setAttribute(REQUEST_ID, RequestIdGenerator.generate());

        // Handlers that are not controller methods get no scope check.
        if (!(handler instanceof HandlerMethod handlerMethod)) {
            return true;
        }

        final RequiresScope requiresScope = handlerMethod.getMethodAnnotation(RequiresScope.class);
        // An unmarked method passes here; any key check is left to the handler itself.
        if (requiresScope == null) {
            return true;
        }

        // The key is found the same way the controller finds it.
        final AbstractApiController controller = (AbstractApiController) handlerMethod.getBean();
        // Every method marked RequiresScope must sit on an AbstractApiController bean, or the cast
        // above throws ClassCastException.
        final ApiKeyEntity apiKeyEntity = controller.getApiKeyEntity(request.getHeader(HttpHeaders.AUTHORIZATION));
        // A missing key is refused with 401 before any scope is looked at.
        if (apiKeyEntity == null) {
            throw new UnauthorizedException("Unauthorized.");
        }

        // Every listed scope must be held; an empty list lets any usable key through. The first
        // missing scope is named in the 403 message.
        for (final ApiKeyScope scope : requiresScope.value()) {
            // A key whose scope set is null holds no scope at all.
            if (apiKeyEntity.getScopes() == null || !apiKeyEntity.getScopes().contains(scope.value())) {
                throw new AccessDeniedException("The API key does not hold the " + scope.value() + " scope.");
            }
        }

        return true;

    }

}
