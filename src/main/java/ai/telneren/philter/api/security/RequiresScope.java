package ai.telneren.philter.api.security;

import ai.telneren.philter.model.ApiKeyScope;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The scopes the caller's API key must hold, all of them, for the request to reach the handler method.
 * Enforced by {@link ScopeInterceptor}; a key without them gets 403.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresScope {

    ApiKeyScope[] value();

}
