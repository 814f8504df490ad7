package ai.telneren.philter.api.controllers;

import ai.telneren.philter.api.responses.GenericResponse;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.services.ApiKeyDataService;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.encryption.EncryptionService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * What the API controllers share: finding the caller's API key, the administrator check, and the
 * paging, sorting and cross-user rules of the listings.
 */
public abstract class AbstractApiController {

    /**
     * The environment variable that lets an administrator see other users' names.
     */
    private static final String ADMIN_CROSS_USER_ACCESS_ENABLED = "ADMIN_CROSS_USER_ACCESS_ENABLED";

    /** The page size when none, or one below 1, is given. */
    private static final int DEFAULT_LIMIT = 25;

    /** The largest page a listing returns. */
    private static final int MAXIMUM_LIMIT = 100;

    /**
     * Matched ignoring case and including the space, so "bearer abc" is accepted and "Bearerabc"
     * is not.
     */
    private static final String BEARER = "Bearer ";

    private final ApiKeyDataService apiKeyDataService;
    private final ApiKeyCache apiKeyCache;

    protected AbstractApiController(final ApiKeyDataService apiKeyDataService, final ApiKeyCache apiKeyCache) {
        this.apiKeyDataService = apiKeyDataService;
        this.apiKeyCache = apiKeyCache;
    }

    /**
     * Finds the API key given as {@code Bearer <key>}. Public so the scope check can find the key the
     * same way before the controller runs.
     *
     * @param authorizationHeader the Authorization header, or null when absent
     * @return the key, or null when the header is absent or malformed or the key is unknown,
     * deleted or expired
     */
    public ApiKeyEntity getApiKeyEntity(final String authorizationHeader) {

        if (authorizationHeader == null
                || !authorizationHeader.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
            return null;
        }

        // Whitespace around the key is trimmed; a header of "Bearer" and only spaces leaves an
        // empty key and returns null.
        final String apiKey = authorizationHeader.substring(BEARER.length()).trim();
        if (apiKey.isEmpty()) {
            return null;
        }

        // The cache is keyed by the key's hash, never by the key itself.
        final String apiKeyHash = EncryptionService.hashSha256(apiKey);

        // A cached key is rechecked on every hit, because deletion and expiry can change after it
        // was cached.
        final ApiKeyEntity cached = apiKeyCache.get(apiKeyHash);
        if (cached != null) {
            if (isUsable(cached)) {
                return cached;
            }
            // A cached copy can outlive its key; the store decides.
            apiKeyCache.evict(apiKeyHash);
        }

        // The store is searched by the key itself, while the cache uses its hash.
        final ApiKeyEntity stored = apiKeyDataService.findOneByApiKey(apiKey);
        if (stored == null || !isUsable(stored)) {
            return null;
        }

        // Only usable keys are cached, so an unknown or expired key reaches the store on every
        // request.
        apiKeyCache.put(apiKeyHash, stored);

        return stored;

    }

    /**
     * Usable when not deleted and each expiry, where set, is still ahead; an expiry equal to now
     * counts as passed.
     */
    private static boolean isUsable(final ApiKeyEntity apiKeyEntity) {
        final Date now = new Date();
        return !apiKeyEntity.isDeleted()
                && (apiKeyEntity.getExpiresAt() == null || apiKeyEntity.getExpiresAt().after(now))
                && (apiKeyEntity.getIdleExpiresAt() == null || apiKeyEntity.getIdleExpiresAt().after(now));
    }

    /**
     * @param action what the caller tried, such as "Reading the PII counts"
     * @return null when the user is an active administrator, otherwise a 403 refusal
     */
    protected ResponseEntity<GenericResponse> authorizeAdminOnly(final UserService userService, final String userId,
                                                                 final String action) {

        // Read on every call, so a role change or deactivation takes effect on the next request.
        final UserEntity user = userId == null ? null : userService.findOneById(userId);

        // The role is compared ignoring case, and a deactivated administrator is refused like
        // anyone else; an unknown or null user id is refused too.
        if (user != null && !user.isDeactivated() && UserService.ROLE_ADMIN.equalsIgnoreCase(user.getRole())) {
            return null;
        }

        return new ResponseEntity<>(new GenericResponse(action + " requires an administrator."),
                HttpStatus.FORBIDDEN);

    }

    /**
     * @param pairs sort names alternating with the columns they sort by
     * @return the names mapped to their columns, in the order given
     */
    protected static Map<String, String> sortFields(final String... pairs) {

        final Map<String, String> fields = new LinkedHashMap<>();
        // pairs must have an even length, or the last name has no column and the loop reads past
        // the end; a repeated name keeps its last column.
        for (int index = 0; index < pairs.length; index += 2) {
            fields.put(pairs[index], pairs[index + 1]);
        }

        return Collections.unmodifiableMap(fields);

    }

    /**
     * Only columns from {@code fields} reach the query: an unknown sort name falls back to
     * {@code defaultSort}, and an order other than asc or desc to {@code defaultDescending}.
     */
    protected Listings.Sort listingSort(final String sort, final String order, final Map<String, String> fields,
                                        final String defaultSort, final boolean defaultDescending) {

        final String name = sort == null ? null : sort.trim().toLowerCase(Locale.ROOT);
        // Names are matched trimmed and lowercased, so the keys in fields must be lowercase, and
        // defaultSort must be one of them or the column is null.
        final String column = name != null && fields.containsKey(name) ? fields.get(name) : fields.get(defaultSort);

        final String direction = order == null ? "" : order.trim().toLowerCase(Locale.ROOT);
        final boolean descending = switch (direction) {
            case "asc" -> false;
            case "desc" -> true;
            default -> defaultDescending;
        };

        return new Listings.Sort(column, descending);

    }

    protected int normalizeOffset(final int offset) {
        return Math.max(0, offset);
    }

    protected int normalizeLimit(final int limit) {
        // For example, 0 or -5 gives 25, 50 stays 50, and 500 gives 100.
        return limit < 1 ? DEFAULT_LIMIT : Math.min(limit, MAXIMUM_LIMIT);
    }

    /**
     * @return true when ADMIN_CROSS_USER_ACCESS_ENABLED is "true" in any case; false by default
     */
    protected boolean isCrossUserAccessEnabled() {
        final String value = System.getenv(ADMIN_CROSS_USER_ACCESS_ENABLED);
        // parseBoolean ignores case, so "TRUE" enables it, while "1", "yes" or an unset variable
        // leave it off. Read on every call.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * @param username the username a listing is narrowed to
     * @return the user's id, or null when no user has the username or it is another user's and
     * cross-user access is off
     */
    protected String resolveTargetUserId(final UserService userService, final String callerId, final String username) {

        // username must not be null; the callers pass only non-blank names, trimmed here before
        // the lookup.
        final UserEntity user = userService.findByUsername(username.trim());

        if (user == null) {
            return null;
        }

        // The caller's own username always resolves, whatever the cross-user setting.
        if (user.getId().equals(callerId)) {
            return callerId;
        }

        return isCrossUserAccessEnabled() ? user.getId() : null;

    }

    /**
     * Records that a page of a listing named other users' records.
     *
     * @param what the listing, such as "list PII counts"
     */
    protected void auditAllUsersListing(final AuditEventPublisher auditEventPublisher, final String requestId,
                                        final String callerId, final String what) {

        // Neither the target user nor the client address is recorded; the event marks that other
        // users were listed, not whose rows.
        auditEventPublisher.auditEvent(requestId, AuditLogEvent.ALL_USERS_LISTED, callerId, null, null,
                "all users listing: " + what);

    }

    /**
     * The address the request came from. Behind a proxy this is the proxy's, unless the server is
     * set to honour forwarded headers.
     */
    protected String getClientIpAddress(final HttpServletRequest request) {
        return request.getRemoteAddr();
    }

}
