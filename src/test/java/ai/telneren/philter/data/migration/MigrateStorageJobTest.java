/*
 * Builds a populated SQLite database in-process by wiring the storage services the way the service
 * does at start, and records the row count of each exported table. It then runs the application's
 * main class as child JVMs: migrate-storage --to mongodb into an in-memory mongo-java-server, and
 * the server itself on that MongoDB to query /api/pii-counts. Static fields carry state from
 * @BeforeAll to the tests: the Mongo URL, the SQLite path, two API keys, the aggregate listed
 * before migration and the per-table counts. The first test compares the migration's printed
 * counts and the served aggregate with those values. The second test checks exit codes and
 * messages for missing configuration, a missing database and a copy made under another encryption
 * key.
 */
package ai.telneren.philter.data.migration;

import static org.assertj.core.api.Assertions.assertThat;

import ai.telneren.phileas.model.filtering.FilterType;
import ai.telneren.phileas.model.filtering.Span;
import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.data.services.ContextDataService;
import ai.telneren.philter.data.services.LedgerDataService;
import ai.telneren.philter.data.services.PiiCountDataService;
import ai.telneren.philter.data.services.PolicyDataService;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.data.sqlite.SqliteConnectionConfiguration;
import ai.telneren.philter.data.sqlite.SqliteDatabase;
import ai.telneren.philter.data.sqlite.SqliteExport;
import ai.telneren.philter.data.sqlite.SqliteInstanceLock;
import ai.telneren.philter.data.sqlite.SqliteStorageConfiguration;
import ai.telneren.philter.services.ServicesConfiguration;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * migrate-storage, then starting and listing PII counts on the migrated MongoDB, run as users run
 * them: child JVMs of the application's main class against an in-process mongo-java-server.
 */
class MigrateStorageJobTest {

    /**
     * Given to both users created in SQLite.
     */
    private static final String PASSWORD = "migration-test-password-1";

    @TempDir
    static Path dir;

    private static MongoServer mongo;
    private static String mongoUrl;
    private static String sqlitePath;
    private static String adminKey;
    private static String userKey;
    private static PiiCountDataService.Aggregate countsBefore;
    /**
     * Filled in SqliteExport.TABLES order. Each entry is later checked against the "  table: rows"
     * line that migrate-storage prints.
     */
    private static final Map<String, Long> rowsBefore = new LinkedHashMap<>();

    @BeforeAll
    static void fillSqliteAndStartMongo() throws Exception {
        // The memory backend keeps data only while this server runs, and it is shut down in
        // @AfterAll.
        mongo = new MongoServer(new MemoryBackend());
        // The probe socket is closed again before the server binds the port it reported.
        final int port = freePort();
        mongo.bind("127.0.0.1", port);
        mongoUrl = "mongodb://127.0.0.1:" + port;

        sqlitePath = dir.resolve("philter.db").toString();
        // Both resources close, database first and then the lock, before SqliteExport opens the
        // same file below.
        try (SqliteInstanceLock lock = SqliteInstanceLock.acquire(sqlitePath);
             SqliteDatabase db = new SqliteDatabase(sqlitePath)) {
            // Built as the service builds them at start (SqliteConnectionConfiguration, ServicesConfiguration,
            // SqliteStorageConfiguration), the encryption key being the one surefire gives this JVM.
            new SqliteConnectionConfiguration(sqlitePath).schemaVersion(db);
            final ServicesConfiguration services = new ServicesConfiguration("", "", false);
            final EncryptionService encryption = services.encryptionService();
            final SqliteStorageConfiguration storage = new SqliteStorageConfiguration(db);
            final UserService users = storage.userService(encryption);
            final PolicyDataService policies = storage.policyDataService(new Gson(), services.redactionCache(),
                    encryption, storage.policyVersionDataService(encryption));
            final ContextDataService contexts = storage.contextDataService(services.contextCache());

            // Each user gets the default policy (and its first version) and the default context.
            final String adminId = users.createUser("system", "admin", "admin@example.com", PASSWORD, PASSWORD,
                    policies, contexts, UserService.ROLE_ADMIN, null, null).getId();
            final String userId = users.createUser(adminId, "plain", "plain@example.com", PASSWORD, PASSWORD,
                    policies, contexts, UserService.ROLE_USER, null, null).getId();
            // Both keys carry pii-counts:read, so the later 403 for the user key can only come
            // from the copied role.
            final var keys = storage.apiKeyDataService(services.apiKeyCache());
            adminKey = keys.createApiKey("admin@example.com", adminId, "ops", Set.of("pii-counts:read"), adminId)
                    .getMessage();
            userKey = keys.createApiKey("plain@example.com", userId, "ops", Set.of("pii-counts:read"), adminId)
                    .getMessage();

            // The single row behind the expected context_entries count of 1.
            storage.contextEntryDataService(services.contextCache())
                    .putReplacement(adminId, "default", "John Smith", "{{{REDACTED-person}}}", "person");

            // A signed chain of two entries; the migration validates it on MongoDB.
            final LedgerDataService ledger = storage.ledgerService(
                    services.signingService(storage.signingKeyDataService(encryption)), encryption);
            // The chain's initial entry. Together with the transaction added below it makes the 2
            // ledger rows and 1 ledger_chains row asserted later.
            ledger.initializeLedger(adminId, "doc-1", "input-hash", "a.txt", "default", 1, "content-hash",
                    "effective-hash");
            // The previous hash is read from the latest transaction, which links this entry to the
            // initial one.
            final LedgerEntity entry = new LedgerEntity(adminId, "doc-1", "John Smith", "{{{REDACTED-person}}}", 4L,
                    "input-hash", ledger.getLatestTransaction(adminId, "doc-1").getHash(), "a.txt", "person",
                    "default", 1, "content-hash");
            entry.setEffectiveHash("effective-hash");
            // The hash is computed only after every field, including the effective hash, has its
            // final value.
            entry.setHash(entry.calculateHash());
            ledger.addTransaction(entry);
            ledger.completeChain(adminId, "doc-1");

            // Recording must be on before publishing, or the publish records nothing and the
            // listing below would be empty.
            final AdminSettingsDataService settings = storage.adminSettingsDataService(encryption);
            settings.update(new AdminSettingsDataService.Update(true, null, null, null, null, null, null, null, null,
                    null), adminId, null);
            // One document with SSN twice and EMAIL_ADDRESS once counts ssn 1 and email-address 1,
            // as asserted after migration, and gives 2 pii_counts rows.
            storage.piiCountAggregatePublisher(settings).publish(adminId, "default",
                    List.of(new Span(FilterType.SSN), new Span(FilterType.EMAIL_ADDRESS), new Span(FilterType.SSN)));

            // No filters, first page of 25: exactly one aggregate is expected, and it becomes the
            // reference for the migrated service.
            final List<PiiCountDataService.Aggregate> listed =
                    storage.piiCountDataService().list(null, null, null, null, 0, 25).items();
            assertThat(listed).hasSize(1);
            countsBefore = listed.get(0);
        }
        // Counted from a separate export handle after the database and lock above are closed.
        try (SqliteExport export = SqliteExport.open(sqlitePath)) {
            for (final String table : SqliteExport.TABLES) {
                rowsBefore.put(table, export.count(table));
            }
        }
        assertThat(rowsBefore).containsEntry("users", 2L).containsEntry("api_keys", 2L)
                .containsEntry("policies", 2L).containsEntry("policy_versions", 2L).containsEntry("contexts", 2L)
                .containsEntry("context_entries", 1L).containsEntry("ledger", 2L).containsEntry("ledger_chains", 1L)
                .containsEntry("signing_keys", 1L).containsEntry("pii_count_aggregates", 1L)
                .containsEntry("pii_counts", 2L);
        // Only required to be positive, since the number of audit events written during setup is
        // not pinned.
        assertThat(rowsBefore.get("audit_events")).isPositive();
    }

    @AfterAll
    static void stopMongo() {
        // Null when @BeforeAll failed before the server was created.
        if (mongo != null) {
            mongo.shutdownNow();
        }
    }

    /**
     * migrate-storage copies and verifies every table, then the server starts on the copy and lists,
     * with a key made in SQLite, the counts SQLite listed; a second migration onto the same MongoDB
     * is refused.
     */
    @Test
    void migratesToMongoDbAndTheServiceListsTheSameCounts() throws Exception {
        // The child inherits this JVM's PHILTER_ENCRYPTION_KEY, the same key SQLite was written
        // with, which is what lets the copy verify.
        final Run first = migrate(Map.of("SQLITE_PATH", sqlitePath, "MONGODB_CONNECTION_STRING", mongoUrl)).await();
        assertThat(first.exit).as(first.err).isZero();
        // Each table's printed count must equal the SQLite count taken before migration.
        rowsBefore.forEach((table, rows) -> assertThat(first.out).contains("  " + table + ": " + rows + "\n"));
        assertThat(first.out).contains("Migrated and verified.");

        final int port = freePort();
        final ProcessBuilder builder = java("--server.port=" + port);
        builder.environment().put("STORAGE_TYPE", "mongodb");
        builder.environment().put("MONGODB_CONNECTION_STRING", mongoUrl);
        final Path log = dir.resolve("service.log");
        // stderr is merged into the log file so awaitStarted sees the startup line and any failure
        // output in one place.
        final Process service = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (MongoClient client = MongoClients.create(mongoUrl)) {
            // While the service starts: a second migration onto the same MongoDB is refused.
            final Run second = migrate(Map.of("SQLITE_PATH", sqlitePath, "MONGODB_CONNECTION_STRING", mongoUrl))
                    .await();
            assertThat(second.exit).isEqualTo(1);
            assertThat(second.err).contains("Nothing was migrated: The MongoDB database already holds Philter data.");

            awaitStarted(service, log);
            final var audit = client.getDatabase("philter").getCollection("audit_events");
            // The count is taken first so that exactly one PII_COUNTS_RETRIEVED event can be
            // attributed to the request below.
            final long readsBefore = audit.countDocuments(Filters.eq("event", "PII_COUNTS_RETRIEVED"));
            final HttpResponse<String> listed = get(port, adminKey);
            assertThat(listed.statusCode()).as(listed.body()).isEqualTo(200);
            final JsonObject body = new Gson().fromJson(listed.body(), JsonObject.class);
            assertThat(body.get("recordingEnabled").getAsBoolean()).isTrue();
            assertThat(body.get("total").getAsLong()).isEqualTo(1);
            final JsonObject row = body.getAsJsonArray("counts").get(0).getAsJsonObject();
            // The owner name is resolved from the copied users table.
            assertThat(row.get("owner").getAsString()).isEqualTo("admin");
            assertThat(row.get("context").getAsString()).isEqualTo(countsBefore.context());
            assertThat(row.get("day").getAsString()).isEqualTo(countsBefore.day().toString());
            assertThat(row.get("totalDocuments").getAsLong()).isEqualTo(countsBefore.totalDocuments());
            final Map<String, Long> counts = new LinkedHashMap<>();
            row.getAsJsonObject("counts").entrySet().forEach(e -> counts.put(e.getKey(), e.getValue().getAsLong()));
            // Must match both the pre-migration aggregate and the values derived in setup (ssn 1,
            // email-address 1).
            assertThat(counts).isEqualTo(countsBefore.counts()).isEqualTo(Map.of("ssn", 1L, "email-address", 1L));
            assertThat(audit.countDocuments(Filters.eq("event", "PII_COUNTS_RETRIEVED"))).isEqualTo(readsBefore + 1);

            // The copied role and key still decide: not an administrator is 403, an unknown key 401.
            assertThat(get(port, userKey).statusCode()).isEqualTo(403);
            assertThat(get(port, "not-a-key").statusCode()).isEqualTo(401);
        } finally {
            // The process gets up to 20 seconds to stop after destroy, and is then killed.
            service.destroy();
            if (!service.waitFor(20, TimeUnit.SECONDS)) {
                service.destroyForcibly();
            }
        }
    }

    /**
     * Missing configuration is a usage error (exit 2) naming what is missing; a missing SQLite database is
     * refused (exit 1); a copy made under another encryption key does not verify (exit 1), counts printed.
     */
    @Test
    void refusesBadConfigurationAndAnUnverifiableCopy() throws Exception {
        // A separate, empty server, so these runs are not refused for "already holds Philter data"
        // by what the other test migrated.
        final MongoServer empty = new MongoServer(new MemoryBackend());
        final int port = freePort();
        empty.bind("127.0.0.1", port);
        try {
            // A LinkedHashMap, because Map.of rejects null values, and a null value is how migrate
            // unsets a variable.
            final Map<String, String> noKey = new LinkedHashMap<>(Map.of("SQLITE_PATH", sqlitePath,
                    "MONGODB_CONNECTION_STRING", "mongodb://127.0.0.1:" + port));
            noKey.put("PHILTER_ENCRYPTION_KEY", null);
            // All four runs start here and only then are awaited, so they run at the same time.
            final Pending noMongo = migrate(Map.of("SQLITE_PATH", sqlitePath));
            final Pending noEncryption = migrate(noKey);
            final Pending noSqlite = migrate(Map.of("SQLITE_PATH", dir.resolve("absent.db").toString(),
                    "MONGODB_CONNECTION_STRING", "mongodb://127.0.0.1:" + port));
            // Uses another encryption key. The copy still runs and prints its counts, but the
            // signing key and ledger chain then fail verification.
            final Pending otherKey = migrate(Map.of("SQLITE_PATH", sqlitePath,
                    "MONGODB_CONNECTION_STRING", "mongodb://127.0.0.1:" + port,
                    "PHILTER_ENCRYPTION_KEY", "ZmVkY2JhOTg3NjU0MzIxMGZlZGNiYTk4NzY1NDMyMTA="));

            final Run missingMongo = noMongo.await();
            assertThat(missingMongo.exit).isEqualTo(2);
            assertThat(missingMongo.err).contains("MONGODB_CONNECTION_STRING is required");
            final Run missingKey = noEncryption.await();
            assertThat(missingKey.exit).isEqualTo(2);
            assertThat(missingKey.err).contains("PHILTER_ENCRYPTION_KEY is not set.");
            final Run missingSqlite = noSqlite.await();
            assertThat(missingSqlite.exit).isEqualTo(1);
            assertThat(missingSqlite.err).contains("Nothing was migrated: There is no SQLite database at");

            final Run unverified = otherKey.await();
            assertThat(unverified.exit).isEqualTo(1);
            // The per-table counts are printed, but the success line is not.
            assertThat(unverified.out).contains("  ledger: 2\n").doesNotContain("Migrated and verified.");
            assertThat(unverified.err).contains("The copy did not verify:", "The active signing key",
                    "does not decrypt with this PHILTER_ENCRYPTION_KEY", "The ledger chain for document doc-1");
        } finally {
            empty.shutdownNow();
        }
    }

    private record Run(int exit, String out, String err) {
    }

    /** A migrate-storage run under way. */
    private record Pending(Process process, Path out, Path err) {

        /**
         * Waits at most 90 seconds. On timeout it kills the run and fails with whatever it wrote
         * to stderr.
         */
        Run await() throws Exception {
            if (!process.waitFor(90, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("migrate-storage did not end: " + Files.readString(err));
            }
            return new Run(process.exitValue(), Files.readString(out), Files.readString(err));
        }
    }

    /** Starts {@code migrate-storage --to mongodb} with these variables set (a null value unsets one). */
    private static Pending migrate(final Map<String, String> env) throws Exception {
        // The environment starts as the scrubbed copy from java, and then each entry is applied.
        final ProcessBuilder builder = java("migrate-storage", "--to", "mongodb");
        env.forEach((name, value) -> {
            // A null value removes the inherited variable instead of setting it.
            if (value == null) {
                builder.environment().remove(name);
            } else {
                builder.environment().put(name, value);
            }
        });
        final Path out = Files.createTempFile(dir, "out", ".txt");
        final Path err = Files.createTempFile(dir, "err", ".txt");
        return new Pending(builder.redirectOutput(out.toFile()).redirectError(err.toFile()).start(), out, err);
    }

    /**
     * Starts this JVM's own java binary with the test class path and the application's main class.
     * -XX:TieredStopAtLevel=1 limits JIT compilation to the C1 tier.
     */
    private static ProcessBuilder java(final String... args) throws IOException {
        final List<String> command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-XX:TieredStopAtLevel=1",
                "-cp", System.getProperty("java.class.path"), "ai.telneren.philter.PhilterApplication"));
        command.addAll(List.of(args));
        // A fresh working directory per run, so no run picks up files another run left in its
        // directory.
        final File workDir = Files.createTempDirectory(dir, "run").toFile();
        final ProcessBuilder builder = new ProcessBuilder(command).directory(workDir);
        // These inherited variables are removed so that storage, cache and key settings come only
        // from what each caller sets. PHILTER_ENCRYPTION_KEY is not in the list and is passed
        // through.
        for (final String name : List.of("SQLITE_PATH", "MONGODB_CONNECTION_STRING", "STORAGE_TYPE", "CACHE_HOSTNAME",
                "PHILTER_BOOTSTRAP_API_KEY", "PHILTER_SIGNING_KEY_PATH", "ADMIN_CROSS_USER_ACCESS_ENABLED")) {
            builder.environment().remove(name);
        }
        return builder;
    }

    /**
     * Polls the log every 200 ms for up to 90 seconds. It fails at once with the log text if the
     * process exits before the startup line appears.
     */
    private static void awaitStarted(final Process service, final Path log) throws Exception {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (System.nanoTime() < deadline) {
            final String text = Files.exists(log) ? Files.readString(log, StandardCharsets.UTF_8) : "";
            if (text.contains("Started PhilterApplication")) {
                return;
            }
            if (!service.isAlive()) {
                throw new AssertionError("The service stopped on MongoDB:\n" + text);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The service did not start on MongoDB:\n" + Files.readString(log));
    }

    /**
     * Sends a GET with the given key as bearer token to the child server on loopback. A new client
     * is made for each call.
     */
    private static HttpResponse<String> get(final int port, final String key) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/api/pii-counts"))
                .header("Authorization", "Bearer " + key).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Binds port 0 on loopback so the OS picks an unused port, then closes the socket and returns
     * that port number.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

}
