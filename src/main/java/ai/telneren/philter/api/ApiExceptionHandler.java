/*
 * Maps each exception type the API throws to a response status. Four handlers, for 401, 400, 403
 * and 413, pass the exception's message to one helper that wraps it in a GenericResponse body,
 * while the 404 handler returns no body at all.
 */
package ai.telneren.philter.api;

import ai.telneren.philter.api.exceptions.BadRequestException;
import ai.telneren.philter.api.exceptions.NotFoundException;
import ai.telneren.philter.api.filters.size.SizeLimitingRequestWrapper;
import ai.telneren.philter.api.responses.GenericResponse;
import ai.telneren.philter.model.exceptions.UnauthorizedException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns the API's exceptions into responses. SizeLimitingFilter also hands its failures here.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    /**
     * ScopeInterceptor throws this with the message "Unauthorized." when the Authorization header
     * yields no usable API key, so the caller gets 401 before any handler runs.
     */
    @ExceptionHandler(UnauthorizedException.class)
    public ResponseEntity<GenericResponse> unauthorized(final UnauthorizedException ex) {
        return json(HttpStatus.UNAUTHORIZED, ex.getMessage());
    }

    @ExceptionHandler(BadRequestException.class)
    public ResponseEntity<GenericResponse> badRequest(final BadRequestException ex) {
        return json(HttpStatus.BAD_REQUEST, ex.getMessage());
    }

    /**
     * No body: a 404 says nothing about what was looked for.
     */
    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<Void> notFound(final NotFoundException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }

    /**
     * ScopeInterceptor throws this when the key lacks a required scope; the message names the
     * first missing scope, in the order the annotation lists them.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<GenericResponse> accessDenied(final AccessDeniedException ex) {
        return json(HttpStatus.FORBIDDEN, ex.getMessage());
    }

    /**
     * Thrown when the wrapper is built, for a declared Content-Length above the limit, or during a
     * read once the counted bytes pass it; with a limit of 1000, reading byte 1001 triggers it.
     */
    @ExceptionHandler(SizeLimitingRequestWrapper.RequestTooLargeException.class)
    public ResponseEntity<GenericResponse> requestTooLarge(final SizeLimitingRequestWrapper.RequestTooLargeException ex) {
        return json(HttpStatus.PAYLOAD_TOO_LARGE, ex.getMessage());
    }

    // The content type is set outright, so the body is JSON whatever the request's Accept header
    // asks for.
    private static ResponseEntity<GenericResponse> json(final HttpStatus status, final String message) {
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(new GenericResponse(message));
    }

}
