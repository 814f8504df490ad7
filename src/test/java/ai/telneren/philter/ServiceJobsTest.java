package ai.telneren.philter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.telneren.phileas.model.filtering.FilterType;
import ai.telneren.phileas.model.filtering.Span;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.data.entities.PendingDocumentEntity;
import ai.telneren.philter.data.entities.WebhookDeliveryEntity;
import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.data.services.QueueCapacityException;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.data.sqlite.SqliteAdminSettingsDataService;
import ai.telneren.philter.data.sqlite.SqliteApiKeyDataService;
import ai.telneren.philter.data.sqlite.SqliteAuditEventPublisher;
import ai.telneren.philter.data.sqlite.SqliteAuditLogService;
import ai.telneren.philter.data.sqlite.SqliteConnectionConfiguration;
import ai.telneren.philter.data.sqlite.SqliteDatabase;
import ai.telneren.philter.data.sqlite.SqliteInstanceLock;
import ai.telneren.philter.data.sqlite.SqlitePendingDocumentDataService;
import ai.telneren.philter.data.sqlite.SqlitePiiCountAggregatePublisher;
import ai.telneren.philter.data.sqlite.SqliteSignInChallengeDataService;
import ai.telneren.philter.data.sqlite.SqliteUserService;
import ai.telneren.philter.data.sqlite.SqliteWebhookDeliveryDataService;
import ai.telneren.philter.model.ApiKeyScope;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.encryption.LocalEncryptionService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting on SQLite, the bootstrap administrator key, listing PII counts, the SQLite retention and
 * the shared cache, as users run them: the program started as a child JVM on a SQLite file seeded
 * beforehand through the program's own SQLite services, spoken to over HTTP.
 * One server runs the first three tests; the last restarts it with the shared cache and
 * cross-user access.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceJobsTest {

    // New each run: a shared Redis may still hold an earlier run's record for a fixed key.
    private static final String BOOTSTRAP_KEY = "bootstrap-" + UUID.randomUUID();
    /**
     * Taken once, in UTC, to match the UTC-midnight days DatedCounts writes; the day fields read
     * back are compared against it.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

    @TempDir
    static Path dir;

    /**
     * Set in seedAndStart before any Store or Server is made; both read it.
     */
    private static String dbPath;
    private static String aliceId;
    private static String aliceKey;
    private static String aliceBareKey;
    private static String bobKey;
    private static Server server;
    /**
     * Successful reads so far. Each 200 read must add one, because the last test compares this
     * with the PII_COUNTS_RETRIEVED audit records.
     */
    private static int reads;
    /**
     * Kept from the second test so the last one can compare it with the answer given through the
     * shared cache.
     */
    private static JsonObject aliceOwnAnswer;

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** The program's SQLite services over the file, holding its instance lock until closed. */
    private static final class Store implements AutoCloseable {
        /**
         * Acquired first and released last in close, so the services never touch the file without
         * the lock. Each use is closed before a server starts on the file.
         */
        final SqliteInstanceLock lock;
        final SqliteDatabase db;
        final EncryptionService encryption = new LocalEncryptionService();
        final AuditEventPublisher audit;
        final SqliteUserService users;
        final SqliteAdminSettingsDataService settings;
        final SqliteApiKeyDataService keys;

        Store() {
            lock = SqliteInstanceLock.acquire(dbPath);
            db = new SqliteDatabase(dbPath);
            new SqliteConnectionConfiguration(dbPath).schemaVersion(db);
            audit = new SqliteAuditEventPublisher(db);
            users = new SqliteUserService(db, encryption, audit);
            settings = new SqliteAdminSettingsDataService(db, encryption, audit);
            keys = new SqliteApiKeyDataService(db, audit, new ApiKeyCache("", 0, null, false));
        }

        long count(final String sql) {
            return db.read(c -> {
                try (ResultSet rs = c.createStatement().executeQuery(sql)) {
                    // -1 when the query yields no row, so a missing row never passes as a count of
                    // zero.
                    return rs.next() ? rs.getLong(1) : -1L;
                }
            });
        }

        /**
         * Only the first Update field is set: the recording switch, later read back as
         * recordingEnabled. The change is made as alice.
         */
        void diffuseCounts(final boolean on) {
            settings.update(new AdminSettingsDataService.Update(on, null, null, null, null, null, null, null, null, null),
                    aliceId, null);
        }

        @Override
        public void close() throws IOException {
            db.close();
            lock.close();
        }
    }

    /** Records counts into other days than today through the publisher's own increment. */
    private static final class DatedCounts extends SqlitePiiCountAggregatePublisher {
        DatedCounts(final SqliteDatabase db, final AdminSettingsDataService settings) {
            super(db, settings);
        }

        void add(final String userId, final String context, final LocalDate day, final String... types) {
            // Dated at UTC midnight of the given day, so the count lands in that day's bucket.
            increment(userId, context, Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant()), Set.of(types), new Date());
        }
    }

    /** Opens a sign-in challenge that has already expired. */
    private static final class Challenges extends SqliteSignInChallengeDataService {
        Challenges(final SqliteDatabase db) {
            super(db);
        }

        void addExpired(final String userId) {
            // Expired one second ago, so the first retention run already finds it expired.
            insert(EncryptionService.hashSha256("expired-challenge"), userId, new Date(System.currentTimeMillis() - 1_000));
        }
    }

    @BeforeAll
    static void seedAndStart() throws Exception {
        // Set before the first Store, which locks and opens this path.
        dbPath = dir.resolve("philter.db").toString();
        try (Store store = new Store()) {
            final String password = "a-long-enough-password-1";
            aliceId = store.users.createUser("system", "alice", null, password, password, null, null,
                    UserService.ROLE_ADMIN, null, null).getId();
            final String bobId = store.users.createUser("system", "bob", null, password, password, null, null,
                    UserService.ROLE_USER, null, null).getId();
            final Set<String> read = Set.of(ApiKeyScope.PII_COUNTS_READ.value());
            aliceKey = store.keys.createApiKey(null, aliceId, "alice", read).getMessage();
            // Created without scopes, to check that an administrator's key lacking pii-counts:read
            // gets 403.
            aliceBareKey = store.keys.createApiKey(null, aliceId, "alice-bare").getMessage();
            // Bob holds the scope but is not an administrator, which also gives 403.
            bobKey = store.keys.createApiKey(null, bobId, "bob", read).getMessage();
            // Recording must be on before publishing, or nothing is stored.
            store.diffuseCounts(true);

            // Today's bucket through the publish path: two documents, each type counted once per document.
            final DatedCounts counts = new DatedCounts(store.db, store.settings);
            counts.publish(aliceId, "alpha", List.of(new Span(FilterType.SSN), new Span(FilterType.SSN),
                    new Span(FilterType.EMAIL_ADDRESS)));
            counts.publish(aliceId, "alpha", List.of(new Span(FilterType.SSN)));
            // Seeded rows: alice's alpha today (2 documents, ssn 2, email 1), alpha two days ago
            // (1 document), beta yesterday (3 documents), and bob's bob-secret yesterday. That
            // makes 4 rows, 3 of them alice's.
            counts.add(aliceId, "alpha", TODAY.minusDays(2), "person");
            // The three adds share a day and context, so they merge into one row with 3 documents,
            // the most. The documents sort expects it first.
            for (int i = 0; i < 3; i++) {
                counts.add(aliceId, "beta", TODAY.minusDays(1), "ssn");
            }
            counts.add(bobId, "bob-secret", TODAY.minusDays(1), "person");

            // An expired and a live row of each store the retention cleans.
            final SqlitePendingDocumentDataService jobs = new SqlitePendingDocumentDataService(store.db, store.encryption);
            jobs.save(job(bobId, "done"));
            // The only pending job is "done", so it is the one claimed.
            final PendingDocumentEntity claimed = jobs.claimNextPending("test");
            // Failed and acknowledged, so "done" is a finished job; its retention_at is then moved
            // into the past below.
            assertThat(jobs.markFailed(claimed.getId(), claimed.getClaimToken(), "failed")).isTrue();
            jobs.acknowledgeNotification(claimed.getId());
            // A save that fails (its id is taken) releases the queue's admission guard: the save of "open"
            // below is admitted, not refused as busy.
            final PendingDocumentEntity sameId = job(bobId, "done");
            sameId.setId(claimed.getId());
            assertThatThrownBy(() -> jobs.save(sameId)).isNotInstanceOf(QueueCapacityException.class);
            // Acknowledged two days ago, so past the one-day retention.
            store.db.write(c -> c.createStatement().executeUpdate("UPDATE pending_documents SET retention_at = "
                    + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)) + " WHERE document_id = 'done'"));
            // "open" stays pending and must survive every retention run.
            jobs.save(job(bobId, "open"));

            final SqliteWebhookDeliveryDataService deliveries = new SqliteWebhookDeliveryDataService(store.db, store.encryption);
            // Completed 31 days and 1 day ago; the third test expects only the 31-day-old delivery
            // removed.
            deliveries.enqueueOnce(delivery(bobId, "old", 31));
            deliveries.enqueueOnce(delivery(bobId, "recent", 1));

            final Challenges challenges = new Challenges(store.db);
            // A live challenge beside the expired one; only the expired one may go.
            challenges.create(bobId);
            challenges.addExpired(bobId);
        }
        // Retention every 500 ms, so the third test does not wait long after the first run.
        server = Server.start(Map.of("PHILTER_SQLITE_RETENTION_INTERVAL_MS", "500"));
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    @Order(1)
    void startsOnSqliteWithBootstrapKeyAndRefusesASecondStartOnTheSameFile() throws Exception {
        // The seeding never stored the bootstrap key; the server takes it from
        // PHILTER_BOOTSTRAP_API_KEY.
        final HttpResponse<String> bootstrap = get("", BOOTSTRAP_KEY);
        assertThat(bootstrap.statusCode()).isEqualTo(200);
        // Every 200 read adds to reads; refusals do not.
        reads++;
        // The bootstrap administrator owns no counts: every row is another user's, so names stay hidden.
        final JsonObject body = json(bootstrap);
        // All 4 seeded rows: 3 of alice's and 1 of bob's.
        assertThat(body.get("total").getAsLong()).isEqualTo(4);
        assertThat(body.getAsJsonArray("counts").asList())
                .allSatisfy(row -> assertThat(row.getAsJsonObject().has("owner")).isFalse());

        final Path log = dir.resolve("second.log");
        // Same file and bootstrap key but its own free port, so only the instance lock can stop
        // it.
        final Process second = Server.process(Map.of(), freePort(), log);
        // Up to 90 s, the same start budget as Server.start.
        assertThat(second.waitFor(90, TimeUnit.SECONDS)).as("second start exits").isTrue();
        assertThat(second.exitValue()).isNotZero();
        assertThat(Files.readString(log)).contains("Another Philter is using the SQLite database");
        // The running server is unaffected.
        assertThat(get("", aliceKey).statusCode()).isEqualTo(200);
        reads++;
    }

    @Test
    @Order(2)
    void listsPiiCountsWithFiltersSortingPagingAndRefusals() throws Exception {
        final JsonObject all = read("");
        assertThat(all.get("recordingEnabled").getAsBoolean()).isTrue();
        assertThat(all.get("total").getAsLong()).isEqualTo(4);
        final JsonArray rows = all.getAsJsonArray("counts");
        final JsonObject first = rows.get(0).getAsJsonObject();
        // With no sort, the newest day comes first.
        assertThat(first.get("day").getAsString()).isEqualTo(TODAY.toString());
        assertThat(first.get("owner").getAsString()).isEqualTo("alice");
        assertThat(first.get("context").getAsString()).isEqualTo("alpha");
        // Two publishes give 2 documents. SSN appears in both, so ssn is 2 even though the first
        // document had two SSN spans.
        assertThat(first.get("totalDocuments").getAsLong()).isEqualTo(2);
        assertThat(first.getAsJsonObject("counts").toString()).isEqualTo("{\"email-address\":1,\"ssn\":2}");
        // Bob's row: counts readable, owner and context hidden without cross-user access.
        final JsonObject bobs = rows.asList().stream().map(r -> r.getAsJsonObject())
                .filter(r -> !r.has("owner")).findFirst().orElseThrow();
        assertThat(bobs.has("context")).isFalse();
        assertThat(bobs.getAsJsonObject("counts").get("person").getAsLong()).isEqualTo(1);

        final String yesterday = TODAY.minusDays(1).toString();
        // Yesterday holds alice's beta and bob's row, so 2. From yesterday adds today's row, so 3.
        // Up to two days ago leaves only the older alpha row.
        assertThat(read("from=" + yesterday + "&to=" + yesterday).get("total").getAsLong()).isEqualTo(2);
        assertThat(read("from=" + yesterday).get("total").getAsLong()).isEqualTo(3);
        assertThat(read("to=" + TODAY.minusDays(2)).get("total").getAsLong()).isEqualTo(1);
        // Alpha today and alpha two days ago: 2.
        assertThat(read("context=alpha").get("total").getAsLong()).isEqualTo(2);
        // Another user's context matches nothing without cross-user access.
        assertThat(read("context=bob-secret").get("total").getAsLong()).isZero();
        aliceOwnAnswer = read("owner=alice");
        assertThat(aliceOwnAnswer.get("total").getAsLong()).isEqualTo(3);

        // Documents per alice row: beta 3, today's alpha 2, older alpha 1.
        assertThat(values(read("owner=alice&sort=documents&order=desc"), "totalDocuments")).containsExactly("3", "2", "1");
        assertThat(values(read("owner=alice&sort=context&order=asc"), "context")).containsExactly("alpha", "alpha", "beta");
        assertThat(values(read("owner=alice&sort=day&order=asc"), "day"))
                .containsExactly(TODAY.minusDays(2).toString(), yesterday, TODAY.toString());
        // Total ignores paging and stays 3. In the newest-first order, offset 1 is yesterday's
        // beta.
        final JsonObject page = read("owner=alice&offset=1&limit=1");
        assertThat(page.get("total").getAsLong()).isEqualTo(3);
        assertThat(values(page, "context")).containsExactly("beta");

        // No header and an unknown key are 401. A known key lacking the scope or the administrator
        // role is 403.
        assertThat(get("", null).statusCode()).isEqualTo(401);
        assertThat(get("", "not-a-key").statusCode()).isEqualTo(401);
        assertThat(get("", bobKey).statusCode()).isEqualTo(403);
        assertThat(get("", aliceBareKey).statusCode()).isEqualTo(403);
        // Month 13 is not a date.
        assertThat(get("from=2024-13-01", aliceKey).statusCode()).isEqualTo(400);
        // A from date after the to date.
        assertThat(get("from=" + TODAY + "&to=" + yesterday, aliceKey).statusCode()).isEqualTo(400);
        // Without cross-user access, another user's name gives the same 404 as an unknown one.
        assertThat(get("owner=bob", aliceKey).statusCode()).isEqualTo(404);
        assertThat(get("owner=nobody", aliceKey).statusCode()).isEqualTo(404);
    }

    @Test
    @Order(3)
    void retentionRemovesExpiredRowsAndKeepsLiveOnes() throws Exception {
        // The first run is 10 s after start, then every 500 ms; read the file beside the running server.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(40);
        long[] left;
        // 40 s covers the 10 s before the first run with room to spare.
        do {
            Thread.sleep(500);
            // Opened read-only each pass, so this process never writes the file the server holds.
            try (SqliteDatabase db = SqliteDatabase.openReadOnly(dbPath)) {
                // The challenge split uses the clock at query time: the expired row counts in the
                // fifth entry, the live one in the sixth.
                left = new long[] {
                        count(db, "SELECT COUNT(*) FROM pending_documents WHERE document_id = 'done'"),
                        count(db, "SELECT COUNT(*) FROM pending_documents WHERE document_id = 'open'"),
                        count(db, "SELECT COUNT(*) FROM webhook_deliveries WHERE document_id = 'old'"),
                        count(db, "SELECT COUNT(*) FROM webhook_deliveries WHERE document_id = 'recent'"),
                        count(db, "SELECT COUNT(*) FROM sign_in_challenges WHERE expires_at <= "
                                + System.currentTimeMillis()),
                        count(db, "SELECT COUNT(*) FROM sign_in_challenges WHERE expires_at > "
                                + System.currentTimeMillis())};
            }
        } while ((left[0] + left[2] + left[4]) > 0 && System.nanoTime() < deadline);
        // The loop ends once the three expired kinds are gone or the deadline passes. Each live
        // row must still be there exactly once.
        assertThat(left).containsExactly(0, 1, 0, 1, 0, 1);
    }

    @Test
    @Order(4)
    void restartsWithTheSameBootstrapKeySharedCacheAndCrossUserAccess() throws Exception {
        // Stopped first, since the Store takes the instance lock the running server holds.
        server.stop();
        server = null;
        try (Store store = new Store()) {
            // One audit record per successful read, none for the refusals.
            assertThat(new SqliteAuditLogService(store.db).count(null, "PII_COUNTS_RETRIEVED", null, null))
                    .isEqualTo(reads);
            // The three seeded keys plus the bootstrap key.
            assertThat(store.count("SELECT COUNT(*) FROM api_keys")).isEqualTo(4);
            // Recording off; rows already stored remain and are still listed.
            store.diffuseCounts(false);
        }

        // CACHE_HOSTNAME switches to the shared cache, which needs Redis reachable on 127.0.0.1.
        // Cross-user access reveals owners and contexts.
        server = Server.start(Map.of("ADMIN_CROSS_USER_ACCESS_ENABLED", "true", "CACHE_HOSTNAME", "127.0.0.1"));
        // The same bootstrap key still works after the restart; the count below shows no second
        // key was made.
        assertThat(get("", BOOTSTRAP_KEY).statusCode()).isEqualTo(200);
        reads++;
        final JsonObject all = read("");
        assertThat(all.get("recordingEnabled").getAsBoolean()).isFalse();
        // Still 4: turning recording off removed nothing.
        assertThat(all.get("total").getAsLong()).isEqualTo(4);
        assertThat(values(all, "owner")).contains("bob");
        // With cross-user access, bob's context and name are shown.
        assertThat(values(read("owner=bob"), "context")).containsExactly("bob-secret");
        assertThat(values(read("context=bob-secret"), "owner")).containsExactly("bob");
        // With the shared cache the same question gets the same answer as with the in-process one.
        final JsonObject own = read("owner=alice");
        assertThat(own.get("counts")).isEqualTo(aliceOwnAnswer.get("counts"));
        assertThat(own.get("total")).isEqualTo(aliceOwnAnswer.get("total"));
        // And the key's record now sits in Redis, sealed under the encryption key.
        final ApiKeyCache redis = new ApiKeyCache("127.0.0.1", 6379, null, false);
        // Records are keyed by the SHA-256 hash of the raw key, not by the key itself.
        assertThat(redis.get(EncryptionService.hashSha256(aliceKey))).as("alice's key record in Redis").isNotNull()
                .extracting(ApiKeyEntity::getUserId).isEqualTo(aliceId);

        // Stopped again so the Store can take the lock.
        server.stop();
        server = null;
        try (Store store = new Store()) {
            assertThat(store.count("SELECT COUNT(*) FROM api_keys")).as("no second bootstrap key").isEqualTo(4);
            assertThat(store.count("SELECT COUNT(*) FROM api_keys WHERE bootstrap = 1")).isEqualTo(1);
            assertThat(new SqliteAuditLogService(store.db).count(null, "PII_COUNTS_RETRIEVED", null, null))
                    .isEqualTo(reads);
            // The cross-user reads leave at least one ALL_USERS_LISTED record for alice.
            assertThat(new SqliteAuditLogService(store.db).count(aliceId, "ALL_USERS_LISTED", null, null)).isPositive();
        }
    }

    // ----- helpers -----

    private static PendingDocumentEntity job(final String userId, final String documentId) {
        // documentId is the name the retention checks count by.
        final PendingDocumentEntity job = new PendingDocumentEntity();
        job.setUserId(userId);
        job.setDocumentId(documentId);
        job.setContextName("default");
        job.setInput("text".getBytes());
        return job;
    }

    private static WebhookDeliveryEntity delivery(final String userId, final String documentId, final int daysAgo) {
        // The L keeps the product in long: 31 days is 2,678,400,000 ms, past the int maximum of
        // 2,147,483,647.
        final Date completed = new Date(System.currentTimeMillis() - daysAgo * 86_400_000L);
        final WebhookDeliveryEntity delivery = new WebhookDeliveryEntity();
        delivery.setId(RecordIds.newId());
        delivery.setUserId(userId);
        delivery.setDocumentId(documentId);
        delivery.setEventType("document.completed");
        delivery.setStatus("DELIVERED");
        // The .invalid domain never resolves.
        delivery.setUrl("https://example.invalid/hook");
        delivery.setCreatedAt(completed);
        delivery.setUpdatedAt(completed);
        // Every timestamp is the completion time, so the row's age is the same whichever field
        // retention reads.
        delivery.setDeliveredAt(completed);
        delivery.setCompletedAt(completed);
        return delivery;
    }

    private static long count(final SqliteDatabase db, final String sql) {
        return db.read(c -> {
            try (ResultSet rs = c.createStatement().executeQuery(sql)) {
                return rs.next() ? rs.getLong(1) : -1L;
            }
        });
    }

    private static List<String> values(final JsonObject body, final String field) {
        final List<String> values = new ArrayList<>();
        body.getAsJsonArray("counts").forEach(r -> {
            final JsonObject row = r.getAsJsonObject();
            // Rows hiding the field are skipped, so the list holds only visible values and can be
            // shorter than counts.
            if (row.has(field)) {
                values.add(row.get(field).getAsString());
            }
        });
        return values;
    }

    /** A successful read by alice, counted for the audit check. */
    private static JsonObject read(final String query) throws Exception {
        // Fails on any non-200, showing the query and the body. Only successful reads are counted.
        final HttpResponse<String> response = get(query, aliceKey);
        assertThat(response.statusCode()).as(query + ": " + response.body()).isEqualTo(200);
        reads++;
        return json(response);
    }

    private static JsonObject json(final HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static HttpResponse<String> get(final String query, final String key) throws Exception {
        // The query goes after '?' even when it is empty; each request gets 20 s.
        final HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.port + "/api/pii-counts?" + query)).timeout(Duration.ofSeconds(20));
        // Without a key no Authorization header is sent, which is the 401 case.
        if (key != null) {
            request.header("Authorization", "Bearer " + key);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose, and loopback matches the child's server.address. The
        // socket is closed on return so the child can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The program as a child JVM on the test's SQLite file. */
    private record Server(Process process, int port, Path log) {

        static Process process(final Map<String, String> env, final int port, final Path log) throws IOException {
            // The child runs on the same Java and class path as the test.
            final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            final ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    PhilterApplication.class.getName(), "--server.port=" + port, "--server.address=127.0.0.1")
                    .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
            final Map<String, String> environment = builder.environment();
            // Inherited settings are removed so the child's setup comes only from here. For
            // example, a STORAGE_TYPE in the shell cannot move it off SQLite.
            List.of("STORAGE_TYPE", "CACHE_HOSTNAME", "CACHE_PASSWORD", "CACHE_SSL", "ADMIN_CROSS_USER_ACCESS_ENABLED",
                    "PHILTER_SQLITE_RETENTION_INTERVAL_MS", "PHILTER_SIGNING_KEY_PATH").forEach(environment::remove);
            // The test's own environment must set this, because the process environment map
            // refuses a null value.
            environment.put("PHILTER_ENCRYPTION_KEY", System.getenv("PHILTER_ENCRYPTION_KEY"));
            environment.put("SQLITE_PATH", dbPath);
            environment.put("PHILTER_BOOTSTRAP_API_KEY", BOOTSTRAP_KEY);
            // Caller values go last, so they override the ones above.
            environment.putAll(env);
            return builder.start();
        }

        static Server start(final Map<String, String> env) throws Exception {
            final int port = freePort();
            // Each start logs to a new file, so an earlier start's line cannot be matched.
            final Path log = Files.createTempFile(dir, "server", ".log");
            final Process process = process(env, port, log);
            final Server server = new Server(process, port, log);
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            // Polls the child's log for Spring Boot's startup line every 200 ms.
            while (!Files.readString(log).contains("Started PhilterApplication")) {
                // A child that exited, or is still not up after 90 s, is stopped and its log
                // shown.
                if (!process.isAlive() || System.nanoTime() > deadline) {
                    server.stop();
                    throw new AssertionError("The server did not start:\n" + Files.readString(log));
                }
                Thread.sleep(200);
            }
            return server;
        }

        void stop() {
            // A normal stop first, then a forced one after 30 s.
            process.destroy();
            try {
                if (!process.waitFor(30, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                }
            } catch (final InterruptedException ex) {
                // Keeps the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

}
