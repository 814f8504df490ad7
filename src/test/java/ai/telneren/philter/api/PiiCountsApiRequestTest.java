/*
 * Drives GET /api/pii-counts end to end through MockMvc, against a Spring Boot context whose
 * SQLite file sits in a new temporary directory. The per-class lifecycle lets the instance
 * @BeforeAll create an administrator "root" and a user "alice" once, with three keys that every
 * test shares. The tests cover refusals by key, scope and role, refusals of bad filters, listing
 * counts published through PiiCountAggregatePublisher once recording is switched on, and the
 * request-body size limit. The helpers json, bearer and chunked build the requests and the
 * assertions that repeat.
 */
package ai.telneren.philter.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ai.telneren.phileas.model.filtering.FilterType;
import ai.telneren.phileas.model.filtering.Span;
import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.data.services.ApiKeyDataService;
import ai.telneren.philter.data.services.ContextDataService;
import ai.telneren.philter.data.services.PolicyDataService;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.model.Constants;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.services.diffuse.PiiCountAggregatePublisher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * GET /api/pii-counts through the real filter chain, scope interceptor, controller and exception
 * handlers, on a temporary SQLite file.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PiiCountsApiRequestTest {

    private static final String PATH = "/api/pii-counts";
    /**
     * Both test users get this password, and createUser's assertion fails the whole setup if the
     * service refuses it.
     */
    private static final String PASSWORD = "a-long-enough-password";

    /**
     * Runs before the context is built, so the application opens philter.db in a directory that
     * did not exist before, and no rows from an earlier run can be present.
     */
    @DynamicPropertySource
    static void sqlite(final DynamicPropertyRegistry registry) throws IOException {
        final Path dir = Files.createTempDirectory("philter-pii-counts");
        registry.add("philter.sqlite.path", () -> dir.resolve("philter.db").toString());
    }

    @Autowired private MockMvc mvc;
    @Autowired private UserService userService;
    @Autowired private ApiKeyDataService apiKeyDataService;
    @Autowired private PolicyDataService policyDataService;
    @Autowired private ContextDataService contextDataService;
    @Autowired private AdminSettingsDataService adminSettingsDataService;
    /**
     * Publishing spans here stands in for the filtering step, which is what normally reports a
     * filtered document's spans.
     */
    @Autowired private PiiCountAggregatePublisher publisher;

    private String adminId;
    private String userId;
    private String adminKey;
    private String adminKeyWithoutScope;
    private String userKey;

    @BeforeAll
    void users() {
        adminId = createUser("root", UserService.ROLE_ADMIN);
        userId = createUser("alice", UserService.ROLE_USER);
        adminKey = createKey(adminId, Set.of("pii-counts:read"));
        // An administrator key with no scopes at all, used to reach the scope refusal rather than
        // the role refusal.
        adminKeyWithoutScope = createKey(adminId, Set.of());
        // Holds the right scope but belongs to a non-administrator, so its refusal comes from the
        // role check, not the scope check.
        userKey = createKey(userId, Set.of("pii-counts:read"));
    }

    @Test
    void refusesCallersWithoutAUsableAdministratorKey() throws Exception {
        // The scope check runs before the controller: no key or an unknown key is 401, with JSON.
        json(mvc.perform(get(PATH)), 401).andExpect(jsonPath("$.message").value("Unauthorized."));
        json(mvc.perform(bearer(get(PATH), "not-a-key")), 401);

        // An administrator's key without pii-counts:read, and a user's key holding it, are 403.
        json(mvc.perform(bearer(get(PATH), adminKeyWithoutScope)), 403)
                .andExpect(jsonPath("$.message", containsString("pii-counts:read")));
        // Unlike the scopeless admin key above, the message here names the missing role, not the
        // scope.
        json(mvc.perform(bearer(get(PATH), userKey)), 403)
                .andExpect(jsonPath("$.message").value("Reading the PII counts requires an administrator."));
    }

    @Test
    void refusesBadFiltersOfAnAdministrator() throws Exception {
        // A from one day after the to is rejected as a 400 before any listing runs.
        json(mvc.perform(bearer(get(PATH), adminKey).param("from", "2026-09-02").param("to", "2026-09-01")), 400)
                .andExpect(jsonPath("$.message").value("The from date must not be after the to date."));
        // Month 13 fails ISO date parsing, which is reported as a 400 rather than a server error.
        json(mvc.perform(bearer(get(PATH), adminKey).param("to", "2026-13-01")), 400)
                .andExpect(jsonPath("$.message", containsString("The to parameter must be a date")));

        // An unknown owner, and another user's name without cross-user access, are both 404.
        mvc.perform(bearer(get(PATH), adminKey).param("owner", "nobody")).andExpect(status().isNotFound());
        // alice exists, yet the answer is the same 404 as for an unknown owner, so the response
        // does not reveal whether another user's name exists.
        mvc.perform(bearer(get(PATH), adminKey).param("owner", "alice")).andExpect(status().isNotFound());
    }

    @Test
    void listsRecordedCountsForAnAdministrator() throws Exception {
        // Off by default: nothing is recorded.
        publisher.publish(adminId, "default", List.of(new Span(FilterType.SSN)));
        // Recording is still off, so the publish above left no row and the total is 0.
        mvc.perform(bearer(get(PATH), adminKey)).andExpect(status().isOk())
                .andExpect(jsonPath("$.recordingEnabled").value(false))
                .andExpect(jsonPath("$.total").value(0));

        // Only the first Update argument is set, which switches recording on, and the following
        // publishes are stored.
        adminSettingsDataService.update(new AdminSettingsDataService.Update(true, null, null, null, null, null,
                null, null, null, null), adminId, null);
        // Two documents for root's default context on the same UTC day, one with SSN, SSN and
        // EMAIL_ADDRESS and one with a single SSN. The expected counts are 2 documents, ssn 2 and
        // email-address 1, so each type counts documents containing it, not spans (SSN spans total
        // 3).
        publisher.publish(adminId, "default", List.of(new Span(FilterType.SSN), new Span(FilterType.SSN),
                new Span(FilterType.EMAIL_ADDRESS)));
        publisher.publish(adminId, "default", List.of(new Span(FilterType.SSN)));
        // A different owner and context gives a second row, which makes the expected total 2.
        publisher.publish(userId, "private", List.of(new Span(FilterType.PERSON)));

        // Rows are keyed by the UTC day, so the expected day is taken in UTC, not in the JVM's
        // zone.
        final String today = LocalDate.now(ZoneOffset.UTC).toString();
        // With sort=documents, root's row (2 documents) comes before alice's (1), which is what
        // lets the assertions index counts[0] and counts[1].
        mvc.perform(bearer(get(PATH), adminKey).param("sort", "documents"))
                .andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.recordingEnabled").value(true))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.counts[0].owner").value("root"))
                .andExpect(jsonPath("$.counts[0].context").value("default"))
                .andExpect(jsonPath("$.counts[0].day").value(today))
                .andExpect(jsonPath("$.counts[0].totalDocuments").value(2))
                .andExpect(jsonPath("$.counts[0].counts.ssn").value(2))
                .andExpect(jsonPath("$.counts[0].counts['email-address']").value(1))
                .andExpect(jsonPath("$.counts[0].id").value(matchesPattern("[0-9a-f]{32}")))
                // Another user's counts are listed, without their names.
                .andExpect(jsonPath("$.counts[1].owner").doesNotExist())
                .andExpect(jsonPath("$.counts[1].context").doesNotExist())
                .andExpect(jsonPath("$.counts[1].counts.person").value(1));

        // The caller's own name as owner narrows to the caller's rows; a from after today empties it.
        mvc.perform(bearer(get(PATH), adminKey).param("owner", "root"))
                .andExpect(jsonPath("$.total").value(1));
        // A from of tomorrow (UTC) lies after every row recorded today, so the filtered total is
        // 0.
        mvc.perform(bearer(get(PATH), adminKey).param("from", LocalDate.now(ZoneOffset.UTC).plusDays(1).toString()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(0));
    }

    @Test
    void refusesRequestBodiesOverTheLimit() throws Exception {
        // Narrowed to int so it can size the byte arrays below.
        final int limit = (int) Constants.MAX_FILE_SIZE_BYTES_OTHER;

        // A body declared larger than the limit is refused before any handler runs.
        json(mvc.perform(bearer(get(PATH), adminKey).content(new byte[limit + 1])), 413)
                .andExpect(jsonPath("$.message", containsString(String.valueOf(limit))));

        // A body at the limit goes through.
        mvc.perform(bearer(get(PATH), adminKey).content(new byte[limit])).andExpect(status().isOk());

        // A body without a Content-Length is counted as it is read, whoever reads it first: here
        // Spring's form filter, which parses PUT form bodies.
        final byte[] form = ("a=" + "b".repeat(limit)).getBytes();
        // The form body is "a=" plus limit bytes, 2 bytes over, and with no Content-Length the
        // limit can only be hit while the form filter reads those bytes.
        json(mvc.perform(bearer(MockMvcRequestBuilders.put(PATH), adminKey)
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .with(request -> chunked(request, form))), 413);
    }

    /**
     * Checks the status and also that the body is JSON, which the error responses must be as well.
     */
    private ResultActions json(final ResultActions result, final int status) throws Exception {
        return result.andExpect(status().is(status))
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON));
    }

    private static MockHttpServletRequestBuilder bearer(final MockHttpServletRequestBuilder request, final String key) {
        return request.header("Authorization", "Bearer " + key);
    }

    /**
     * The same request, with its body sent without a Content-Length.
     */
    private static MockHttpServletRequest chunked(final MockHttpServletRequest request, final byte[] body) {
        // A fresh request that copies only the method, URI, content type and Authorization header
        // from the built one. Other headers and parameters are not carried over.
        final MockHttpServletRequest chunked = new MockHttpServletRequest(request.getServletContext(),
                request.getMethod(), request.getRequestURI()) {
            @Override
            public int getContentLength() {
                // MockHttpServletRequest would otherwise report the length of the content set
                // below, so both the int and long variants return -1 to mark the length as unknown
                // to any reader.
                return -1;
            }

            @Override
            public long getContentLengthLong() {
                return -1;
            }
        };
        chunked.setContentType(request.getContentType());
        chunked.addHeader("Authorization", request.getHeader("Authorization"));
        chunked.setContent(body);
        return chunked;
    }

    /**
     * The user is created with "system" as its creator, and its default policy and context are
     * made through the two data services. The assertion shows the service's message when creation
     * fails.
     */
    private String createUser(final String username, final String role) {
        final ServiceResponse response = userService.createUser("system", username, null, PASSWORD,
                policyDataService, contextDataService, role, null, null);
        assertThat(response.isSuccess()).as(response.getMessage()).isTrue();
        return response.getId();
    }

    /**
     * On success, getMessage carries the new key's bearer value, not a status text.
     */
    private String createKey(final String owner, final Set<String> scopes) {
        final ServiceResponse response = apiKeyDataService.createApiKey(null, owner, "test", scopes);
        assertThat(response.isSuccess()).as(response.getMessage()).isTrue();
        return response.getMessage();
    }

}
