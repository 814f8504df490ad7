/*
 * Tests the MongoDB storage services against an in-memory Mongo server on an ephemeral local port.
 * One static setup migrates the schema first and then builds the user, API key, signing-key,
 * legal-hold and ledger services over one shared client, encryption service and audit publisher.
 * The server is never reset between tests, so each test makes its own user under a distinct name.
 * Each test reads back through the services and also inspects the raw documents in the "philter"
 * database to check what was actually stored.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.schema.SchemaMigrator;
import ai.telneren.philter.data.services.LedgerDataService;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PiiCountDataService;
import ai.telneren.philter.data.services.StaleLedgerEntryException;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.encryption.LocalEncryptionService;
import ai.telneren.philter.services.signing.SigningService;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * MongoDB storage against an in-process mongo-java-server: the services are built as
 * MongoConnectionConfiguration and MongoStorageConfiguration build them, and must read back what
 * they wrote.
 */
class MongoStorageTest {

    /**
     * Every user created here gets this password, and the login checks compare against it and
     * against a variant with one extra character.
     */
    private static final String PASSWORD = "correct horse battery staple";

    private static MongoServer server;
    private static MongoClient client;
    private static int schemaVersion;
    private static EncryptionService encryption;
    private static MongoUserService users;
    private static MongoApiKeyDataService apiKeys;
    private static MongoLedgerDataService ledger;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the OS choose a free port; the next line reads back the port actually bound.
        server.bind("127.0.0.1", 0);
        client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());

        // As MongoConnectionConfiguration.schemaVersion does, before any service is built.
        schemaVersion = new SchemaMigrator(new MongoSchemaStore(client), MongoMigrations.all(client),
                Duration.ofSeconds(30)).migrate();

        // As MongoStorageConfiguration does (PHILTER_ENCRYPTION_KEY comes from surefire).
        encryption = new LocalEncryptionService();
        // One publisher serves every service below, so all their audit events share this client.
        final AuditEventPublisher audit = new MongoDBAuditEventPublisher(client);
        users = new MongoUserService(client, encryption, audit);
        apiKeys = new MongoApiKeyDataService(client, audit, new ApiKeyCache("", 0, null, false));
        final MongoSigningKeyDataService signingKeys = new MongoSigningKeyDataService(client, encryption, audit);
        // The same guard instance goes to both the legal-hold service and the ledger service.
        final MongoEvidenceGuard guard = new MongoEvidenceGuard(client);
        ledger = new MongoLedgerDataService(client, encryption, audit,
                new MongoLegalHoldDataService(client, audit, guard), new SigningService(signingKeys, null), guard);
    }

    @AfterAll
    static void stop() {
        // Either field can be null if start() failed partway, so each is closed only if it was
        // created.
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.shutdownNow();
        }
    }

    /**
     * The services write to the database "philter", so the raw checks must read that same database
     * to see their documents.
     */
    private static MongoCollection<Document> collection(final String name) {
        return client.getDatabase("philter").getCollection(name);
    }

    /**
     * Creates an admin with a derived e-mail and fails with the service's own message if creation
     * is refused. Names must be unique across the class, because a taken name is refused with 409.
     */
    private static String newUser(final String username) {
        final ServiceResponse created = users.createUser(null, username, username + "@example.com", PASSWORD,
                null, null, "admin", "127.0.0.1", "test");
        assertThat(created.isSuccess()).as(created.getMessage()).isTrue();
        return created.getId();
    }

    @Test
    void usersReadBackWhatWasWrittenAndCheckPasswords() {
        // On an empty store the migrator ends at the baseline version and records it under the
        // "version" id.
        assertThat(schemaVersion).isEqualTo(SchemaMigrator.BASELINE_VERSION);
        assertThat(collection(MongoSchemaStore.COLLECTION).find(Filters.eq("_id", "version")).first())
                .isNotNull();

        final String id = newUser("alice");

        final UserEntity found = users.findByUsername("alice");
        assertThat(found).isNotNull();
        assertThat(found.getId()).isEqualTo(id);
        assertThat(found.getEmail()).isEqualTo("alice@example.com");
        assertThat(found.getRole()).isEqualToIgnoringCase("admin");
        assertThat(found.getFpeKey()).isNotBlank();
        assertThat(users.findOneById(id).getUsername()).isEqualTo("alice");

        // A wrong password and an unknown user both give null rather than an exception.
        assertThat(users.passwordMatches(found, PASSWORD)).isTrue();
        assertThat(users.authenticate("alice", PASSWORD)).isNotNull();
        assertThat(users.authenticate("alice", PASSWORD + "x")).isNull();
        assertThat(users.authenticate("nobody", PASSWORD)).isNull();

        // Neither the password nor the FPE key is stored as given.
        final Document stored = collection("users").find(Filters.eq("username", "alice")).first();
        // "$2" is the prefix of a bcrypt hash, so the stored value is a hash, not the password.
        assertThat(stored.getString("password")).isNotEqualTo(PASSWORD).startsWith("$2");
        // The entity holds the usable key and the document holds a different, sealed value,
        // together with its own "fpe_key_key" field.
        assertThat(stored.getString("fpe_key")).isNotEqualTo(found.getFpeKey());
        assertThat(stored.getString("fpe_key_key")).isNotBlank();

        // The name is taken; a second user with it is refused and not stored.
        assertThat(users.createUser(null, "alice", null, PASSWORD, null, null, "user", null, null)
                .getStatusCode()).isEqualTo(409);
        // The refused duplicate left exactly one document under the name.
        assertThat(collection("users").countDocuments(Filters.eq("username", "alice"))).isEqualTo(1);
        // At least one rather than an exact count, since other tests in this class also create
        // admins in the same database.
        assertThat(users.countActiveAdmins()).isGreaterThanOrEqualTo(1);
    }

    @Test
    void apiKeysAreFoundByRawValueAndStoredOnlyAsHashes() {
        final String userId = newUser("bob");

        // The raw key comes back only in the response message; the rest of the test uses it as the
        // caller would.
        final ServiceResponse created = apiKeys.createApiKey("bob@example.com", userId, "reports",
                Set.of("pii-counts:read"), userId);
        assertThat(created.isSuccess()).isTrue();
        final String raw = created.getMessage();

        final ApiKeyEntity found = apiKeys.findOneByApiKey(raw);
        assertThat(found).isNotNull();
        assertThat(found.getId()).isEqualTo(created.getId());
        assertThat(found.getUserId()).isEqualTo(userId);
        assertThat(found.getScopes()).containsExactly("pii-counts:read");
        assertThat(found.isDeleted()).isFalse();
        // Lookup is by the exact value; one extra character finds nothing.
        assertThat(apiKeys.findOneByApiKey(raw + "x")).isNull();

        // The string id from the response is turned into the ObjectId stored as _id.
        final Document stored = collection("api_keys").find(Filters.eq("_id", MongoIds.objectId(created.getId())))
                .first();
        // The whole document as JSON is checked, so the raw key appears in no field.
        assertThat(stored.toJson()).doesNotContain(raw);
        // The stored hash is the SHA-256 of the raw key, which is how a raw key is matched on
        // lookup.
        assertThat(stored.getString("api_key_hash")).isEqualTo(EncryptionService.hashSha256(raw));

        // A deleted key no longer authenticates, but its hash still counts as used.
        assertThat(apiKeys.deleteByApiKey(userId, null, found, userId).isSuccess()).isTrue();
        assertThat(apiKeys.findOneByApiKey(raw)).isNull();
        // The hash stays known after deletion, so existsByHash still reports the value as used.
        assertThat(apiKeys.existsByHash(EncryptionService.hashSha256(raw))).isTrue();
    }

    @Test
    void ledgerChainValidatesAndFailsOnceAStoredFieldIsChanged() throws Exception {
        final String userId = newUser("carol");
        final String doc = "doc-1";

        // Creates the chain's first entry; after one more entry the chain has two, so this one
        // sits at position 0.
        ledger.initializeLedger(userId, doc, "input-hash", "in.txt", "default", 1, "policy-hash");
        final LedgerEntity genesis = ledger.getLatestTransaction(userId, doc);
        // The new entry names the current head's hash as its predecessor, which is what
        // addTransaction accepts.
        final LedgerEntity entry = new LedgerEntity(userId, doc, "John Smith", "{{{REDACTED-person}}}", 5L,
                "doc-hash", genesis.getHash(), "in.txt", "person", "default", 1, "policy-hash");
        ledger.addTransaction(entry);

        // A writer holding an outdated head is turned away and the chain stays writable.
        final LedgerEntity stale = new LedgerEntity(userId, doc, "x", "y", 9L, "doc-hash", genesis.getHash(),
                "in.txt", "person", "default", 1, "policy-hash");
        assertThatThrownBy(() -> ledger.addTransaction(stale)).isInstanceOf(StaleLedgerEntryException.class);
        // Closes the chain after the stale write was turned away, which shows the rejection left
        // it usable.
        ledger.completeChain(userId, doc);

        final var chain = ledger.getChain(userId, doc);
        assertThat(chain).hasSize(2);
        assertThat(chain.get(1).getToken()).isEqualTo("John Smith");
        assertThat(chain.get(1).getChainPosition()).isEqualTo(1L);
        final LedgerDataService.ChainValidation valid = ledger.validateChain(userId, doc);
        assertThat(valid.hashChainValid()).isTrue();
        assertThat(valid.signaturesValid()).isTrue();
        // Two signed entries means the first entry is signed as well as the added one.
        assertThat(valid.signedEntries()).isEqualTo(2);
        assertThat(ledger.isChainValid(userId, doc)).isTrue();

        // The token is stored sealed; a completed chain takes no more entries.
        final MongoCollection<Document> entries = collection("ledger");
        // Selects the added entry by document and position 1; only carol's ledger uses "doc-1".
        final Bson second = Filters.and(Filters.eq("document_id", doc), Filters.eq("chain_position", 1L));
        assertThat(entries.find(second).first().getString("token")).isNotEqualTo("John Smith");
        // Links to the real head, so the only reason for refusal is that the chain was completed.
        final LedgerEntity late = new LedgerEntity(userId, doc, "a", "b", 1L, "doc-hash", chain.get(1).getHash(),
                "in.txt", "person", "default", 1, "policy-hash");
        assertThatThrownBy(() -> ledger.addTransaction(late)).hasMessageContaining("not open");

        // Changing a hashed field in the collection breaks the hash chain.
        entries.updateOne(second, Updates.set("filename", "other.txt"));
        assertThat(ledger.validateChain(userId, doc).hashChainValid()).isFalse();
        assertThat(ledger.isChainValid(userId, doc)).isFalse();
        // Restoring the value restores validity, so each validation recomputes from the stored
        // fields.
        entries.updateOne(second, Updates.set("filename", "in.txt"));
        assertThat(ledger.isChainValid(userId, doc)).isTrue();

        // Rewriting hash and link consistently still fails on the signature.
        final LedgerEntity forged = ledger.getChain(userId, doc).get(1);
        forged.setStartPosition(6L);
        entries.updateOne(second, Updates.combine(Updates.set("start_position", 6L),
                Updates.set("hash", forged.calculateHash())));
        final LedgerDataService.ChainValidation resigned = ledger.validateChain(userId, doc);
        assertThat(resigned.hashChainValid()).isTrue();
        assertThat(resigned.signaturesValid()).isFalse();
    }

    /** Records counts into other days than today through the publisher's own increment. */
    private static final class DatedCounts extends MongoPiiCountAggregatePublisher {
        DatedCounts() {
            super(client, new MongoAdminSettingsDataService(client, encryption, new MongoDBAuditEventPublisher(client)));
        }

        void add(final String userId, final String context, final LocalDate day, final String... types) {
            // The day becomes UTC midnight; the types pass through Set.of, which throws on a
            // repeated type.
            increment(userId, context, Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant()), Set.of(types), new Date());
        }
    }

    @Test
    void piiCountsListWithDayRangeFiltersSortingAndPaging() {
        final String u1 = newUser("dave");
        final String u2 = newUser("erin");
        // A leap day, so d1 is 1 March. The buckets are (dave, ctx-a, d1) with two increments,
        // (dave, ctx-b, d2) with one, (erin, ctx-a, d2) with three, and one bucket each on d0 and
        // d3 outside the range.
        final LocalDate d0 = LocalDate.of(2024, 2, 29);
        final LocalDate d1 = d0.plusDays(1);
        final LocalDate d2 = d0.plusDays(2);
        final LocalDate d3 = d0.plusDays(3);
        final DatedCounts counts = new DatedCounts();
        counts.add(u1, "ctx-a", d1, "ssn", "email-address");
        counts.add(u1, "ctx-a", d1, "ssn");
        counts.add(u1, "ctx-b", d2, "ssn");
        for (int i = 0; i < 3; i++) {
            counts.add(u2, "ctx-a", d2, "person");
        }
        counts.add(u2, "ctx-b", d0, "ssn");  // the day before the range
        counts.add(u1, "ctx-a", d3, "ssn");  // the day after the range
        final PiiCountDataService service = new MongoPiiCountDataService(client);

        // [d1, d2] holds both ends and nothing outside; ascending and descending on one field.
        final Listings.Sort up = new Listings.Sort("total_documents", false);
        final Listings.Page<PiiCountDataService.Aggregate> range = service.list(d1, d2, null, null, up, 0, 10);
        // Three buckets fall within [d1, d2], with totals 1, 2 and 3 on days d2, d1 and d2. The d0
        // and d3 buckets are left out.
        assertThat(range.total()).isEqualTo(3);
        assertThat(range.items()).extracting(PiiCountDataService.Aggregate::totalDocuments).containsExactly(1L, 2L, 3L);
        assertThat(range.items()).extracting(PiiCountDataService.Aggregate::day).containsExactly(d2, d1, d2);
        final Listings.Sort down = new Listings.Sort("total_documents", true);
        assertThat(service.list(d1, d2, null, null, down, 0, 10).items())
                .extracting(PiiCountDataService.Aggregate::totalDocuments).containsExactly(3L, 2L, 1L);

        // A page of one past the first keeps the total of every match.
        final Listings.Page<PiiCountDataService.Aggregate> page = service.list(d1, d2, null, null, down, 1, 1);
        assertThat(page.total()).isEqualTo(3);
        assertThat(page.items()).hasSize(1);

        // Repeated increments of one bucket add up per type and in totalDocuments.
        final PiiCountDataService.Aggregate bucket = page.items().get(0);
        assertThat(bucket.userId()).isEqualTo(u1);
        assertThat(bucket.context()).isEqualTo("ctx-a");
        assertThat(bucket.day()).isEqualTo(d1);
        // Two increments with ssn and one with email-address give ssn 2, email-address 1 and a
        // document total of 2.
        assertThat(bucket.counts()).isEqualTo(Map.of("ssn", 2L, "email-address", 1L));
        assertThat(bucket.totalDocuments()).isEqualTo(2);
        assertThat(bucket.updatedAt()).isNotNull();

        // User filter alone (all days, default order newest first), context filter alone.
        final Listings.Page<PiiCountDataService.Aggregate> ofU2 = service.list(null, null, u2, null, 0, 10);
        assertThat(ofU2.total()).isEqualTo(2);
        assertThat(ofU2.items()).extracting(PiiCountDataService.Aggregate::day).containsExactly(d2, d0);
        assertThat(ofU2.items().get(0).counts()).isEqualTo(Map.of("person", 3L));
        final Listings.Page<PiiCountDataService.Aggregate> ofB = service.list(null, null, null, "ctx-b", 0, 10);
        // ctx-b has dave's bucket on d2 and erin's on d0, so dave comes first.
        assertThat(ofB.items()).extracting(PiiCountDataService.Aggregate::userId).containsExactly(u1, u2);

        // user_id is not a sortable field and is refused with IllegalArgumentException.
        assertThatThrownBy(() -> service.list(null, null, null, null, new Listings.Sort("user_id", false), 0, 10))
                .isInstanceOf(IllegalArgumentException.class);
    }

}
