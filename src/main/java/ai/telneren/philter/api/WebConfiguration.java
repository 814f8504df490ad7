package ai.telneren.philter.api;

import ai.telneren.philter.api.filters.size.SizeLimitingFilter;
import ai.telneren.philter.api.security.ScopeInterceptor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Puts the request path together: the size limit on every request body, and the request id and
 * scope check before every handler.
 */
@Configuration
public class WebConfiguration implements WebMvcConfigurer {

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // Created here rather than by Spring, so nothing is injected into it; it runs before every
        // handler method.
        registry.addInterceptor(new ScopeInterceptor());
    }

    @Bean
    public FilterRegistrationBean<SizeLimitingFilter> sizeLimitingFilter(
            @Qualifier("handlerExceptionResolver") final HandlerExceptionResolver resolver) {
        // The resolver lets the filter pass its exceptions to ApiExceptionHandler, since an
        // exception thrown in a servlet filter does not reach controller advice by itself.
        final FilterRegistrationBean<SizeLimitingFilter> registration = new FilterRegistrationBean<>(new SizeLimitingFilter(resolver));
        // First in the chain, so no filter (such as Spring's FormContentFilter) reads a body unlimited.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return registration;
    }

}
