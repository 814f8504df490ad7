/*
 * Serves one admin-only GET endpoint that lists PII type counts per user's context and UTC day,
 * with paging and sorting. The request checks the API key and administrator rights, validates the
 * optional day range, and builds user and context filters. It then reads one page from
 * PiiCountDataService and maps each aggregate to a PiiCountView. The username and context name are
 * blanked for other users' rows unless cross-user access is on. It writes the audit records and
 * returns JSON that also carries whether recording is currently on. bucketId gives each row an id
 * derived from its user, context and day, and parseDay turns the from and to parameters into
 * bounds.
 */
package ai.telneren.philter.api.controllers;

import ai.telneren.philter.api.exceptions.BadRequestException;
import ai.telneren.philter.api.exceptions.NotFoundException;
import ai.telneren.philter.model.exceptions.UnauthorizedException;
import ai.telneren.philter.api.responses.GenericResponse;
import ai.telneren.philter.api.responses.GetPiiCountsResponse;
import ai.telneren.philter.api.responses.PiiCountView;
import ai.telneren.philter.api.security.RequiresScope;
import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.AdminSettingsEntity;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.data.services.ApiKeyDataService;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PiiCountDataService;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.model.ApiKeyScope;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Reads the PII type counts Philter records per user's context per day, for Philter Diffuse to
 * privatize. The counts are never PII.
 *
 * <ul>
 *     <li>The whole surface requires an administrator.</li>
 *     <li>Another user's context name and username are returned only with
 *     ADMIN_CROSS_USER_ACCESS_ENABLED; their counts always remain readable.</li>
 * </ul>
 *
 * <p>All of it is audited: one record per page of another user's counts read through an all-users
 * listing, not one per row.
 */
@Tag(name = "PII Counts", description = "Read the PII type counts Philter records for Philter Diffuse. "
        + "Requires an administrator.")
@Controller
public class PiiCountsApiController extends AbstractApiController {

    private final PiiCountDataService piiCountDataService;
    private final AdminSettingsDataService adminSettingsDataService;
    private final UserService userService;
    private final AuditEventPublisher auditEventPublisher;
    /**
     * Serializes both the success body and the refusal body, because the endpoint returns a
     * pre-built JSON string rather than an object.
     */
    private final Gson gson;

    public PiiCountsApiController(final PiiCountDataService piiCountDataService,
                                  final AdminSettingsDataService adminSettingsDataService,
                                  final UserService userService,
                                  final ApiKeyDataService apiKeyDataService,
                                  final AuditEventPublisher auditEventPublisher,
                                  final ApiKeyCache apiKeyCache,
                                  final Gson gson) {
        // The key data service and key cache go to the superclass, which uses them in
        // getApiKeyEntity to resolve the Authorization header.
        super(apiKeyDataService, apiKeyCache);
        this.piiCountDataService = piiCountDataService;
        this.adminSettingsDataService = adminSettingsDataService;
        this.userService = userService;
        this.auditEventPublisher = auditEventPublisher;
        this.gson = gson;
    }

    /**
     * Maps each sort value a client may pass to the field it orders by, given as name then field
     * pairs; for example, sort=documents orders by total_documents.
     */
    private static final Map<String, String> COUNT_SORT = sortFields(
            "day", "bucket_start",
            "context", "context",
            "documents", "total_documents");

    @Operation(summary = "List the recorded PII counts.", description = "" +
            "Returns the PII type counts Philter records when the diffuseCountsEnabled setting is on, for " +
            "Philter Diffuse to privatize: one entry per user's context and UTC day, with a stable id, " +
            "giving for each PII type how many redactions found at least one of it, and how many found any " +
            "PII. Only counts, never any PII. Sorted with sort (day, the default, context, or documents) " +
            "and order (asc or desc); the default is the most recent day first. Paginated. Another user's " +
            "context name and username are returned only with ADMIN_CROSS_USER_ACCESS_ENABLED; their counts " +
            "always are. Narrow by day with from and to (YYYY-MM-DD, UTC, both inclusive), by context name " +
            "with context (only the caller's own without cross-user access), and by username with owner. " +
            "recordingEnabled says whether counts are being recorded now, so an empty listing can be told " +
            "apart from recording being off; counts recorded before it was turned off are still returned. " +
            "Each read is audited. The counts cover the whole deployment, so this requires an " +
            "administrator as well as the pii-counts:read scope.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "A page of counts, the total matching the " +
                    "filters, and whether counts are being recorded.", content = @Content(mediaType = "application/json",
                    schema = @Schema(implementation = GetPiiCountsResponse.class))),
            @ApiResponse(responseCode = "400", description = "A date is not YYYY-MM-DD or is outside the " +
                    "years 1 to 9999, or from is after to.", content = @Content(mediaType = "application/json",
                    schema = @Schema(implementation = GenericResponse.class))),
            @ApiResponse(responseCode = "401", description = "The Authorization header is absent or the API key is not recognized."),
            @ApiResponse(responseCode = "403", description = "The key does not hold pii-counts:read, or the " +
                    "caller is not an administrator.", content = @Content(mediaType = "application/json",
                    schema = @Schema(implementation = GenericResponse.class))),
            @ApiResponse(responseCode = "404", description = "owner names no user, or another user without " +
                    "ADMIN_CROSS_USER_ACCESS_ENABLED.", content = @Content)
    })
    @RequiresScope(ApiKeyScope.PII_COUNTS_READ)
    @RequestMapping(value="/api/pii-counts", method= RequestMethod.GET, produces = "application/json")
    public ResponseEntity<String> getPiiCounts(@RequestHeader(value = "Authorization", required = false) final String authorizationHeader,
                                               @RequestParam(value = "from", required = false) final String from,
                                               @RequestParam(value = "to", required = false) final String to,
                                               @RequestParam(value = "context", required = false) final String context,
                                               @RequestParam(value = "owner", required = false) final String owner,
                                               @RequestParam(value = "sort", required = false) final String sort,
                                               @RequestParam(value = "order", required = false) final String order,
                                               @RequestParam(value = "offset", defaultValue = "0") final int offset,
                                               @RequestParam(value = "limit", defaultValue = "25") final int limit,
                                               @RequestAttribute("requestId") final String requestId,
                                               final HttpServletRequest httpServletRequest) {

        // A null entity means the header was absent or named no known key, and either case ends in
        // a 401 before any data is touched.
        final ApiKeyEntity apiKeyEntity = getApiKeyEntity(authorizationHeader);

        if (apiKeyEntity == null) {
            throw new UnauthorizedException("Unauthorized.");
        }

        // This surface spans all users' contexts, so it requires an administrator.
        final ResponseEntity<GenericResponse> adminRefusal = authorizeAdminOnly(
                userService, apiKeyEntity.getUserId(), "Reading the PII counts");
        // authorizeAdminOnly returns null when the caller may proceed; otherwise its
        // GenericResponse body and status are re-serialized with gson to fit this method's String
        // return type.
        if (adminRefusal != null) {
            return new ResponseEntity<>(gson.toJson(adminRefusal.getBody()),
                    adminRefusal.getStatusCode());
        }

        // Both bounds are parsed before they are compared, and a null bound means that side is
        // open. With from=2026-09-02 and to=2026-09-01 the request is rejected with 400; equal
        // days pass, because isAfter is strict.
        final LocalDate fromDay = parseDay(from, "from");
        final LocalDate toDay = parseDay(to, "to");
        if (fromDay != null && toDay != null && fromDay.isAfter(toDay)) {
            throw new BadRequestException("The from date must not be after the to date.");
        }

        // A blank context counts as no filter, and surrounding spaces are trimmed, so " ops "
        // filters on "ops".
        final String contextFilter = context == null || context.isBlank() ? null : context.trim();
        final Listings.Sort countSort = listingSort(sort, order, COUNT_SORT, "day", true);
        final String callerId = apiKeyEntity.getUserId();
        // Read once, so every row on the page is judged by the same setting.
        final boolean crossUser = isCrossUserAccessEnabled();

        String userFilter = null;
        // owner takes precedence over the implicit restriction below; when owner resolves, the
        // context filter still applies alongside it.
        if (owner != null && !owner.isBlank()) {
            userFilter = resolveTargetUserId(userService, callerId, owner);
            if (userFilter == null) {
                // No such user, or another user without cross-user access.
                throw new NotFoundException();
            }
        } else if (contextFilter != null && !crossUser) {
            // Without cross-user access, a context name filter only matches the caller's own contexts.
            userFilter = callerId;
        }

        // Offset and limit pass through the superclass normalizers before reaching the data
        // service, and total is the match count across all pages, not just this one.
        final Listings.Page<PiiCountDataService.Aggregate> page = piiCountDataService.list(fromDay, toDay, userFilter,
                contextFilter, countSort, normalizeOffset(offset), normalizeLimit(limit));

        // Usernames are resolved once per owner rather than per row; a page may hold many days of
        // one user.
        final Map<String, String> usernames = new HashMap<>();
        // Set once any row on this page belongs to another user and is shown with its name and
        // context; rows that are hidden do not set it.
        boolean namedOtherUsers = false;

        final List<PiiCountView> counts = new ArrayList<>(page.items().size());
        for (final PiiCountDataService.Aggregate aggregate : page.items()) {
            // A row is the caller's own when its user id equals the key's user id; such rows are
            // always named, even without cross-user access.
            final boolean own = callerId.equals(aggregate.userId());
            final boolean named = own || crossUser;
            // Accumulates across the loop, so the all-users audit below is written at most once
            // per page, however many such rows there are.
            namedOtherUsers |= named && !own;
            counts.add(new PiiCountView(
                    bucketId(aggregate),
                    !named ? null : usernames.computeIfAbsent(aggregate.userId(),
                            id -> {
                                // When the lookup finds no user, the function returns null, and
                                // HashMap.computeIfAbsent records no mapping for a null result, so
                                // that id is looked up again on each of its rows.
                                final UserEntity owningUser = userService.findOneById(id);

                                return owningUser == null ? null : owningUser.getUsername();
                            }),
                    named ? aggregate.context() : null,
                    aggregate.day().toString(),
                    aggregate.counts(),
                    aggregate.totalDocuments(),
                    aggregate.updatedAt()));
        }

        // Only pages that actually named another user's rows get this extra audit record; a page
        // of the caller's own rows, or of hidden rows, does not.
        if (namedOtherUsers) {
            auditAllUsersListing(auditEventPublisher, requestId, callerId, "list PII counts");
        }

        // recordingEnabled reflects the current setting, not whether the page has rows; missing
        // settings read as off, while counts recorded earlier are still listed.
        final AdminSettingsEntity adminSettingsEntity = adminSettingsDataService.findAdminSettings();
        final boolean recordingEnabled = adminSettingsEntity != null
                && adminSettingsEntity.isDiffuseCountsEnabled();

        // The detail reads, for example, "from: 2026-09-01, to: any, owner: any, returned: 3,
        // total: 40". Context is added only when filtered, and it is quoted through AuditDetails.
        // Owner shows userFilter, so it shows the caller's own id when the context restriction set
        // it implicitly.
        auditEventPublisher.auditEvent(
                requestId,
                AuditLogEvent.PII_COUNTS_RETRIEVED,
                apiKeyEntity.getUserId(),
                null,
                getClientIpAddress(httpServletRequest),
                "from: " + (fromDay == null ? "any" : fromDay)
                        + ", to: " + (toDay == null ? "any" : toDay)
                        + (contextFilter == null ? "" : ", context: " + AuditDetails.quote(contextFilter))
                        + ", owner: " + (userFilter == null ? "any" : userFilter)
                        + ", returned: " + counts.size()
                        + ", total: " + page.total());

        // Counts keep the order the data service returned them in, which follows the requested
        // sort.
        return new ResponseEntity<>(gson.toJson(
                new GetPiiCountsResponse(recordingEnabled, counts, page.total())),
                HttpStatus.OK);

    }

    /**
     * A stable, opaque id for one count row.
     *
     * @param aggregate The aggregated counts.
     * @return A 32-character id.
     */
    static String bucketId(final PiiCountDataService.Aggregate aggregate) {
        // The id depends only on user id, context and UTC day, joined by newlines, so the same row
        // keeps its id across reads and pages. Only the first 32 characters of the hash string are
        // kept.
        return EncryptionService.hashSha256(aggregate.userId() + "\n" + aggregate.context() + "\n"
                + aggregate.day()).substring(0, 32);
    }

    /**
     * Returns null for a missing or blank value, which the caller treats as an open bound; any
     * other value must parse or the request fails with 400 naming the parameter.
     */
    private static LocalDate parseDay(final String value, final String parameter) {

        if (value == null || value.isBlank()) {
            return null;
        }

        final LocalDate day;
        try {
            // LocalDate.parse uses the ISO local date format with strict resolving, so
            // "2026-09-01" parses, while "2026-9-1" and "2026-02-30" throw and become a 400.
            day = LocalDate.parse(value.trim());
        } catch (DateTimeParseException ex) {
            throw new BadRequestException("The " + parameter
                    + " parameter must be a date (YYYY-MM-DD), such as 2026-09-01.");
        }

        // Only years 1 to 9999 are accepted.
        if (day.getYear() < 1 || day.getYear() > 9999) {
            // The ISO format still admits years such as 0000 and signed years beyond four digits,
            // so a second check is needed after parsing.
            throw new BadRequestException("The " + parameter
                    + " parameter must be a date (YYYY-MM-DD) from year 1 to 9999, such as 2026-09-01.");
        }

        // The day is returned unchanged; it carries no time or zone, so the caller applies it as a
        // UTC day.
        return day;

    }

}
