/*
 * Copies rows supplied by a caller, table by table, into MongoDB collections, then checks the
 * result and records the migration. A caller gets an instance through connect, or through the
 * package constructor with its own client. It may check whether the target already holds data and
 * stamp the schema version, then calls copy once per table, feeding each row as a map from column
 * to value. The static TARGETS map turns each row into a document, except pii_counts, whose rows
 * are folded into aggregate documents that must already have been copied. Afterwards count
 * compares volumes, verify reads keys, ledger chains and encrypted fields back through the
 * server's own services, and recordMigration writes an audit event.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.SigningKeyEntity;
import ai.telneren.philter.data.schema.SchemaMigrator;
import ai.telneren.philter.data.services.LedgerDataService;
import ai.telneren.philter.data.services.SigningKeyDataService;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.signing.SigningService;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;

/**
 * Imports server data into a MongoDB database.
 *
 * <p>Rows are copied table by table into their collections. The copied data can then be
 * read back and verified, and the migration is written to the audit log of the MongoDB
 * database.</p>
 */
public final class MongoImport implements AutoCloseable {

    /**
     * Most documents sent in one insertMany; copy flushes at this count or at BATCH_BYTES,
     * whichever is reached first.
     */
    private static final int BATCH = 500;

    /** Upper bound on the approximate size of one insert batch. */
    static final long BATCH_BYTES = 16L * 1024 * 1024;

    /** How many records per encrypted field to decrypt during verification. */
    private static final int SAMPLE = 5;

    /**
     * Shared by every operation here, including the schema store, audit publisher and data
     * services built during verification.
     */
    private final MongoClient client;
    /**
     * True only when connect created the client, so close shuts down only a client this instance
     * owns.
     */
    private final boolean ownsClient;
    /**
     * Resolved once from the fixed database name; copy, count and the verify steps all read and
     * write through it.
     */
    private final MongoDatabase database;
    /**
     * Used only during verification, to decrypt the active signing key, the ledger entries and the
     * sampled encrypted fields; copying never decrypts anything.
     */
    private final EncryptionService encryptionService;

    /**
     * The private form takes the ownership flag explicitly, so the two ways of building an
     * instance share one initialisation.
     */
    private MongoImport(final MongoClient client, final boolean ownsClient,
                         final EncryptionService encryptionService) {
        this.client = client;
        this.ownsClient = ownsClient;
        this.database = client.getDatabase("philter");
        this.encryptionService = encryptionService;
    }

    /**
     * For a caller that manages its own client: the instance never closes it, and the caller stays
     * responsible for doing so.
     */
    MongoImport(final MongoClient client, final EncryptionService encryptionService) {
        this(client, false, encryptionService);
    }

    /**
     * Builds a new client from the connection string and owns it, so close releases it; a
     * malformed string fails in ConnectionString before any client exists.
     */
    public static MongoImport connect(final String connectionString,
                                       final EncryptionService encryptionService) {
        return new MongoImport(MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(connectionString))
                .build()), true, encryptionService);
    }

    /**
     * The schema to stamp on the database: the version the MongoDB migrations bring a
     * new database to.
     */
    public int expectedSchemaVersion() {
        // Asks SchemaMigrator for the version the full MongoDB migration list ends at, so the
        // stamp matches what migrating an empty database would produce.
        return SchemaMigrator.expectedVersion(MongoMigrations.all(client));
    }

    /**
     * Whether the database already holds Philter data, which is either a recorded schema
     * version or any stored data.
     */
    public boolean holdsPhilterData() {
        // A new store is built on each call; it holds no state of its own here beyond the shared
        // client.
        final MongoSchemaStore schemaStore = new MongoSchemaStore(client);
        // Either signal is enough: a recorded version means a schema was set up even if no data is
        // stored, and data without a version still counts as occupied.
        return schemaStore.currentVersion() != null || schemaStore.hasData();
    }

    /** Stamps the target with the schema it has been brought to. */
    public void recordSchemaVersion(final int version, final Instant at) {
        // Writes the given version and time through the schema store; callers are expected to pass
        // the value from expectedSchemaVersion so a later migration run starts from the right
        // place.
        new MongoSchemaStore(client).initialize(version, at);
    }

    /**
     * How a source table becomes a collection: the collection's name and a function from
     * the row to the document to store.
     */
    private record Target(String collection, Function<Map<String, Object>, Document> toDocument) {
    }

    /**
     * A LinkedHashMap keeps the tables in the order they are registered below; each key is a
     * source table name and, here, always equals its collection name.
     */
    private static final Map<String, Target> TARGETS = new LinkedHashMap<>();

    static {
        // Source rows carry no usable id, so each settings row gets a fresh ObjectId; every flag
        // goes through bool, so a missing column is stored as false rather than null.
        TARGETS.put("admin_settings", new Target("admin_settings", row -> new Document("_id", new ObjectId())
                .append("diffuse_counts_enabled", bool(row, "diffuse_counts_enabled"))
                .append("signing_enabled", bool(row, "signing_enabled"))
                .append("webhook_allowlist", text(row, "webhook_allowlist"))
                .append("phield_enabled", bool(row, "phield_enabled"))
                .append("phield_url", text(row, "phield_url"))
                .append("phield_source_id", text(row, "phield_source_id"))
                .append("phield_organization", text(row, "phield_organization"))
                .append("phield_api_key", text(row, "phield_api_key"))
                .append("phield_api_key_key", text(row, "phield_api_key_key"))
                .append("mfa_available", bool(row, "mfa_available"))
                .append("mfa_required", bool(row, "mfa_required"))));

        // The source id becomes the document _id as an ObjectId, so ids keep matching the user_id
        // references in every other collection copied here.
        TARGETS.put("users", new Target("users", row -> new Document("_id", id(row, "id"))
                .append("username", text(row, "username"))
                .append("email", text(row, "email"))
                .append("role", text(row, "role"))
                .append("fpe_key", text(row, "fpe_key"))
                .append("fpe_key_key", text(row, "fpe_key_key"))
                .append("webhook_url", text(row, "webhook_url"))
                .append("webhook_secret", text(row, "webhook_secret"))
                .append("webhook_secret_key", text(row, "webhook_secret_key"))
                .append("password", text(row, "password"))
                .append("password_change_required", bool(row, "password_change_required"))
                .append("mfa_enabled", bool(row, "mfa_enabled"))
                .append("mfa_secret", text(row, "mfa_secret"))
                .append("mfa_secret_key", text(row, "mfa_secret_key"))
                .append("mfa_pending_secret", text(row, "mfa_pending_secret"))
                .append("mfa_pending_secret_key", text(row, "mfa_pending_secret_key"))
                .append("mfa_failed_attempts", int32(row, "mfa_failed_attempts"))
                .append("mfa_locked", bool(row, "mfa_locked"))
                .append("mfa_last_used_time_step", int64(row, "mfa_last_used_time_step"))
                .append("sign_in_failures", int32(row, "sign_in_failures"))
                .append("sign_in_window_until", date(row, "sign_in_window_until"))
                .append("sign_in_locked_until", date(row, "sign_in_locked_until"))
                .append("deactivated", bool(row, "deactivated"))
                .append("deactivated_at", date(row, "deactivated_at"))
                .append("created_at", date(row, "created_at"))));

        // A row becomes one of two document shapes depending on its session flag, built up in
        // steps rather than one chain.
        TARGETS.put("api_keys", new Target("api_keys", row -> {
            // The fields common to every key are always written; nulls from text or date are
            // stored as null values, not left out.
            final Document key = new Document("_id", id(row, "id"))
                    .append("user_id", id(row, "user_id"))
                    .append("api_key_hash", text(row, "api_key_hash"))
                    .append("api_key_prefix", text(row, "api_key_prefix"))
                    .append("deleted", bool(row, "deleted"))
                    .append("deleted_at", date(row, "deleted_at"))
                    .append("timestamp", date(row, "timestamp"))
                    .append("bootstrap", bool(row, "bootstrap"))
                    .append("session", bool(row, "session"));
            // A non-session key gets none of the session fields, not even as nulls, so readers
            // must treat them as absent.
            if (bool(row, "session")) {
                // Only session credentials carry a lifetime and the client they came from.
                key.append("expires_at", date(row, "expires_at"))
                        .append("idle_timeout_seconds", int32(row, "idle_timeout_seconds"))
                        .append("idle_expires_at", date(row, "idle_expires_at"))
                        .append("last_used_at", date(row, "last_used_at"))
                        .append("password_change_only", bool(row, "password_change_only"))
                        .append("mfa_enrollment_only", bool(row, "mfa_enrollment_only"));
                // Client address and user agent are left out entirely when null, unlike the
                // session fields above, which are written even when null.
                putIfPresent(key, "client_address", text(row, "client_address"));
                putIfPresent(key, "user_agent", text(row, "user_agent"));
            }
            // The source holds the scopes as a comma-delimited string; the document
            // stores them as a list.
            final String scopes = text(row, "scopes");
            // Splitting keeps every piece as it is: "read,write" becomes ["read", "write"], but
            // "read, write" keeps the leading space in " write"; a null or empty value becomes an
            // empty list rather than a list holding one empty string.
            key.append("scopes", scopes == null || scopes.isEmpty()
                    ? List.of() : Arrays.asList(scopes.split(",")));
            return key;
        }));

        // Challenges get fresh ObjectIds; only the user reference is converted from the source id.
        TARGETS.put("sign_in_challenges", new Target("sign_in_challenges", row -> new Document("_id", new ObjectId())
                .append("token_hash", text(row, "token_hash"))
                .append("user_id", id(row, "user_id"))
                .append("expires_at", date(row, "expires_at"))));

        // The private key and its encrypted-key field are written only when present, so a key
        // stored without its private half has neither field; the public key is always written,
        // even as null.
        TARGETS.put("signing_keys", new Target("signing_keys", row -> {
            // key_id, not _id, identifies a signing key: verifySigningKeys and CopiedPublicKeys
            // both look keys up by this field.
            final Document key = new Document("_id", new ObjectId()).append("key_id", text(row, "key_id"));
            putIfPresent(key, "private_key", binary(row, "private_key"));
            putIfPresent(key, "private_key_encrypted_key", text(row, "private_key_encrypted_key"));
            return key.append("public_key", binary(row, "public_key"))
                    .append("created_at", date(row, "created_at"));
        }));

        // The state name becomes the _id, which is why verifySigningKeys can find the active key's
        // record with an _id of "active".
        TARGETS.put("signing_key_state", new Target("signing_key_state", row -> new Document("_id", text(row, "name"))
                .append("key_id", text(row, "key_id"))));

        // Policies keep their source id; revision and details_revision stay null when missing
        // because int32 returns null rather than zero.
        TARGETS.put("policies", new Target("policies", row -> new Document("_id", id(row, "id"))
                .append("user_id", id(row, "user_id"))
                .append("name", text(row, "name"))
                .append("policy", text(row, "policy"))
                .append("policy_key", text(row, "policy_key"))
                .append("created_timestamp", date(row, "created_timestamp"))
                .append("revision", int32(row, "revision"))
                .append("last_updated_timestamp", date(row, "last_updated_timestamp"))
                .append("notes", text(row, "notes"))
                .append("notes_key", text(row, "notes_key"))
                .append("description", text(row, "description"))
                .append("description_key", text(row, "description_key"))
                .append("details_revision", int32(row, "details_revision"))
                .append("managed", bool(row, "managed"))));

        // A compound _id of user and name makes each counter unique per user and policy name; next
        // is the stored counter value.
        TARGETS.put("policy_revision_counters", new Target("policy_revision_counters", row ->
                new Document("_id", new Document("user_id", id(row, "user_id"))
                        .append("name", text(row, "name")))
                        .append("next", int32(row, "next"))));

        // Each version keeps its source id and stores the policy text with the key that encrypts
        // it.
        TARGETS.put("policy_versions", new Target("policy_versions", row -> {
            // The applied rule below gives three outcomes: a null column gives true, 1 gives true,
            // and 0 gives false.
            final Document version = new Document("_id", id(row, "id"))
                    .append("user_id", id(row, "user_id"))
                    .append("name", text(row, "name"))
                    .append("revision", int32(row, "revision"))
                    .append("content_hash", text(row, "content_hash"))
                    .append("policy", text(row, "policy"))
                    .append("policy_key", text(row, "policy_key"))
                    .append("captured_timestamp", date(row, "captured_timestamp"))
                    // A row without an applied value counts as applied.
                    .append("applied", row.get("applied") == null || bool(row, "applied"));
            // Versions without an author carry no author_id field at all rather than a null.
            putIfPresent(version, "author_id", id(row, "author_id"));
            return version;
        }));

        // Contents are keyed by their hash column, so two rows with the same hash would collide on
        // _id and fail the insert of their batch.
        TARGETS.put("policy_contents", new Target("policy_contents", row ->
                new Document("_id", text(row, "hash"))
                        .append("policy", text(row, "policy"))
                        .append("policy_key", text(row, "policy_key"))));

        // Deletion records get fresh ObjectIds; deleted_by and user_id are converted like other id
        // columns.
        TARGETS.put("policy_deletions", new Target("policy_deletions", row -> new Document("_id", new ObjectId())
                .append("user_id", id(row, "user_id"))
                .append("name", text(row, "name"))
                .append("revision", int32(row, "revision"))
                .append("deleted_by", id(row, "deleted_by"))
                .append("deleted_at", date(row, "deleted_at"))));

        // The items text is copied together with the key that encrypts it.
        TARGETS.put("custom_lists", new Target("custom_lists", row -> new Document("_id", id(row, "id"))
                .append("user_id", id(row, "user_id"))
                .append("name", text(row, "name"))
                .append("description", text(row, "description"))
                .append("items", text(row, "items"))
                .append("items_encrypted_key", text(row, "items_encrypted_key"))));

        // The two revision counters go through int64, so a missing value becomes 0 rather than
        // null.
        TARGETS.put("redact_lists", new Target("redact_lists", row -> new Document("_id", id(row, "id"))
                .append("user_id", id(row, "user_id"))
                .append("terms_to_always_redact", text(row, "terms_to_always_redact"))
                .append("terms_to_always_redact_key", text(row, "terms_to_always_redact_key"))
                .append("terms_to_never_redact", text(row, "terms_to_never_redact"))
                .append("terms_to_never_redact_key", text(row, "terms_to_never_redact_key"))
                .append("always_redact_revision", int64(row, "always_redact_revision"))
                .append("never_redact_revision", int64(row, "never_redact_revision"))));

        // Numeric settings such as max_size, slot and ttl_in_hours stay null when missing, while
        // ledger and disambiguation become false.
        TARGETS.put("contexts", new Target("contexts", row -> new Document("_id", id(row, "id"))
                .append("user_id", id(row, "user_id"))
                .append("context_name", text(row, "context_name"))
                .append("max_size", int32(row, "max_size"))
                .append("disambiguation", bool(row, "disambiguation"))
                .append("disambiguation_scope", text(row, "disambiguation_scope"))
                .append("ledger", bool(row, "ledger"))
                .append("slot", int32(row, "slot"))
                .append("ttl_in_hours", int32(row, "ttl_in_hours"))
                .append("timestamp", date(row, "timestamp"))));

        // reads is an int64 and so defaults to 0; replacement_uuid defaults to false.
        TARGETS.put("context_entries", new Target("context_entries", row -> new Document("_id", id(row, "id"))
                .append("user_id", id(row, "user_id"))
                .append("context_name", text(row, "context_name"))
                .append("token_hash", text(row, "token_hash"))
                .append("replacement", text(row, "replacement"))
                .append("replacement_uuid", bool(row, "replacement_uuid"))
                .append("reads", int64(row, "reads"))
                .append("timestamp", date(row, "timestamp"))
                .append("filter_type", text(row, "filter_type"))));

        // The hash column is read as any Number and stored as a double; vector_size becomes 0 when
        // missing, which is why int32 is called twice in the expression.
        TARGETS.put("vectors", new Target("vectors", row -> new Document("_id", new ObjectId())
                .append("user_id", id(row, "user_id"))
                .append("context", text(row, "context"))
                .append("hash", ((Number) row.get("hash")).doubleValue())
                .append("vector_size", int32(row, "vector_size") == null ? 0 : int32(row, "vector_size"))
                .append("filter_type", text(row, "filter_type"))));

        // Both the holder and the user who set the hold become ObjectIds.
        TARGETS.put("legal_holds", new Target("legal_holds", row -> new Document("_id", id(row, "id"))
                .append("user_id", id(row, "user_id"))
                .append("reference", text(row, "reference"))
                .append("scope_type", text(row, "scope_type"))
                .append("scope_value", text(row, "scope_value"))
                .append("reason", text(row, "reason"))
                .append("set_at", date(row, "set_at"))
                .append("set_by_user_id", id(row, "set_by_user_id"))));

        // The chain fields (chain_position, previous_hash, hash) and the signature are copied
        // exactly as stored, because verifyLedger recomputes and checks them against the copied
        // entries.
        TARGETS.put("ledger", new Target("ledger", row -> new Document("_id", id(row, "id"))
                .append("token", text(row, "token"))
                .append("token_encrypted_key", text(row, "token_encrypted_key"))
                .append("replacement", text(row, "replacement"))
                .append("replacement_encrypted_key", text(row, "replacement_encrypted_key"))
                .append("user_id", id(row, "user_id"))
                .append("document_id", text(row, "document_id"))
                .append("start_position", int64(row, "start_position"))
                .append("chain_position", int64(row, "chain_position"))
                .append("document_hash", text(row, "document_hash"))
                .append("previous_hash", text(row, "previous_hash"))
                .append("hash", text(row, "hash"))
                .append("timestamp", date(row, "timestamp"))
                .append("filename", text(row, "filename"))
                .append("type", text(row, "type"))
                .append("policy_name", text(row, "policy_name"))
                .append("policy_version", int32(row, "policy_version"))
                .append("policy_content_hash", text(row, "policy_content_hash"))
                .append("effective_hash", text(row, "effective_hash"))
                .append("signature", text(row, "signature"))
                .append("signing_key_id", text(row, "signing_key_id"))));

        // One document per user and document pair; optional timestamps are left out when null.
        TARGETS.put("ledger_chains", new Target("ledger_chains", row -> {
            // The _id joins the raw user id text and the document id with a colon, for example
            // "U:D" for user U and document D, while user_id itself is stored as an ObjectId.
            final Document chain = new Document("_id", text(row, "user_id") + ":" + text(row, "document_id"))
                    .append("user_id", id(row, "user_id"))
                    .append("document_id", text(row, "document_id"))
                    .append("state", text(row, "state"));
            putIfPresent(chain, "completed_at", date(row, "completed_at"));
            putIfPresent(chain, "latest_entry_at", date(row, "latest_entry_at"));
            return chain;
        }));

        // A job document is built in stages so that optional payload fields can be left out
        // between the fields that are always written.
        TARGETS.put("pending_documents", new Target("pending_documents", row -> {
            final Document job = new Document("_id", id(row, "id"))
                    .append("user_id", id(row, "user_id"))
                    .append("document_id", text(row, "document_id"))
                    .append("file_name", text(row, "file_name"))
                    .append("input_mime_type", text(row, "input_mime_type"))
                    .append("output_mime_type", text(row, "output_mime_type"))
                    .append("policy_name", text(row, "policy_name"))
                    .append("policy_version", int32(row, "policy_version"))
                    .append("policy_content_hash", text(row, "policy_content_hash"))
                    .append("context_name", text(row, "context_name"))
                    .append("client_ip_address", text(row, "client_ip_address"))
                    .append("input_size", int64(row, "input_size"))
                    .append("effective_hash", text(row, "effective_hash"));
            // The effective JSON and its key are written only when present, so a job without them
            // has no such fields.
            putIfPresent(job, "effective_json", text(row, "effective_json"));
            putIfPresent(job, "effective_key", text(row, "effective_key"));
            job.append("status", text(row, "status"))
                    .append("error_message", text(row, "error_message"));
            // The input and output payloads are binary and encrypted; each payload and its key
            // field is present only when the source had a value.
            putIfPresent(job, "input", binary(row, "input"));
            putIfPresent(job, "input_encrypted_key", text(row, "input_encrypted_key"));
            putIfPresent(job, "output", binary(row, "output"));
            putIfPresent(job, "output_encrypted_key", text(row, "output_encrypted_key"));
            // Claim and fairness fields are always written; fairness_round defaults to 0 through
            // int64 while reclaim_count stays null when missing.
            job.append("submitted_at", date(row, "submitted_at"))
                    .append("started_at", date(row, "started_at"))
                    .append("completed_at", date(row, "completed_at"))
                    .append("claimed_by", text(row, "claimed_by"))
                    .append("claimed_at", date(row, "claimed_at"))
                    .append("claim_token", text(row, "claim_token"))
                    .append("claim_expires_at", date(row, "claim_expires_at"))
                    .append("reclaim_count", int32(row, "reclaim_count"))
                    .append("fairness_round", int64(row, "fairness_round"))
                    .append("fairness_key", text(row, "fairness_key"))
                    .append("notification_pending", bool(row, "notification_pending"));
            // These three timestamps are left out rather than stored as null when the source has
            // no value.
            putIfPresent(job, "publication_started_at", date(row, "publication_started_at"));
            putIfPresent(job, "notification_attempted_at", date(row, "notification_attempted_at"));
            putIfPresent(job, "retention_at", date(row, "retention_at"));
            return job;
        }));

        // The owner is the literal string "global" for the shared scheduler record and an id
        // otherwise, so the _id is a string in the first case and an ObjectId in the second.
        TARGETS.put("queue_scheduling", new Target("queue_scheduling", row ->
                new Document("_id", "global".equals(text(row, "owner")) ? "global" : id(row, "owner"))
                        .append("round", int64(row, "round"))));

        // Deliveries keep their source id; the secret is copied with its encrypted key, and
        // attempts stays null when missing.
        TARGETS.put("webhook_deliveries", new Target("webhook_deliveries", row -> new Document("_id", id(row, "id"))
                .append("user_id", id(row, "user_id"))
                .append("document_id", text(row, "document_id"))
                .append("event_type", text(row, "event_type"))
                .append("status", text(row, "status"))
                .append("url", text(row, "url"))
                .append("secret", text(row, "secret"))
                .append("secret_encrypted_key", text(row, "secret_encrypted_key"))
                .append("payload", text(row, "payload"))
                .append("attempts", int32(row, "attempts"))
                .append("claim_token", text(row, "claim_token"))
                .append("claim_expires_at", date(row, "claim_expires_at"))
                .append("last_error", text(row, "last_error"))
                .append("next_attempt_at", date(row, "next_attempt_at"))
                .append("created_at", date(row, "created_at"))
                .append("updated_at", date(row, "updated_at"))
                .append("delivered_at", date(row, "delivered_at"))
                .append("completed_at", date(row, "completed_at"))));

        // api_key_id and associated_object may hold either an id or free text, so idOrText keeps
        // whichever form the value has.
        TARGETS.put("audit_events", new Target("audit_events", row -> new Document("_id", id(row, "id"))
                .append("timestamp", date(row, "timestamp"))
                .append("event", text(row, "event"))
                .append("request_id", text(row, "request_id"))
                .append("api_key_id", idOrText(row, "api_key_id"))
                .append("associated_object", idOrText(row, "associated_object"))
                .append("client_ip_address", text(row, "client_ip_address"))
                .append("source", text(row, "source"))
                .append("details", text(row, "details"))));

        // The counts start empty; copyPiiCounts fills them in from the pii_counts rows.
        TARGETS.put("pii_count_aggregates", new Target("pii_count_aggregates", row -> new Document("_id", new ObjectId())
                .append("user_id", id(row, "user_id"))
                .append("context", text(row, "context"))
                .append("bucket_start", date(row, "bucket_start"))
                .append("total_documents", int32(row, "total_documents"))
                .append("counts", new Document())
                .append("updated_at", date(row, "updated_at"))));
    }

    /**
     * A field encrypted under the master key, the field holding its encrypted key, and
     * whether the field holds binary data.
     */
    private record EncryptedField(String collection, String field, String keyField, boolean bytes) {}

    /** The fields holding data encrypted under the master key, sampled during verification. */
    private static final List<EncryptedField> ENCRYPTED_FIELDS = List.of(
            new EncryptedField("users", "fpe_key", "fpe_key_key", false),
            new EncryptedField("users", "webhook_secret", "webhook_secret_key", false),
            new EncryptedField("users", "mfa_secret", "mfa_secret_key", false),
            new EncryptedField("users", "mfa_pending_secret", "mfa_pending_secret_key", false),
            new EncryptedField("admin_settings", "phield_api_key", "phield_api_key_key", false),
            new EncryptedField("policies", "policy", "policy_key", false),
            new EncryptedField("policies", "notes", "notes_key", false),
            new EncryptedField("policies", "description", "description_key", false),
            new EncryptedField("policy_versions", "policy", "policy_key", false),
            new EncryptedField("policy_contents", "policy", "policy_key", false),
            new EncryptedField("custom_lists", "items", "items_encrypted_key", false),
            new EncryptedField("redact_lists", "terms_to_always_redact", "terms_to_always_redact_key", false),
            new EncryptedField("redact_lists", "terms_to_never_redact", "terms_to_never_redact_key", false),
            new EncryptedField("ledger", "token", "token_encrypted_key", false),
            new EncryptedField("ledger", "replacement", "replacement_encrypted_key", false),
            new EncryptedField("pending_documents", "effective_json", "effective_key", false),
            new EncryptedField("pending_documents", "input", "input_encrypted_key", true),
            new EncryptedField("pending_documents", "output", "output_encrypted_key", true),
            new EncryptedField("webhook_deliveries", "secret", "secret_encrypted_key", false),
            new EncryptedField("signing_keys", "private_key", "private_key_encrypted_key", true));

    /** The document a row becomes, or {@code null} for a table that is not copied. */
    static Document documentFor(final String table, final Map<String, Object> row) {
        // Unlike copy, an unknown table gives null here instead of an exception, and pii_counts
        // also gives null because it has no target of its own.
        final Target target = TARGETS.get(table);
        return target == null ? null : target.toDocument().apply(row);
    }

    /** Copies a single table, batching the inserts. */
    public long copy(final String table, final Consumer<Consumer<Map<String, Object>>> source) {
        // pii_counts has no collection of its own, so it is handled before the TARGETS lookup; its
        // aggregates must have been copied first.
        if ("pii_counts".equals(table)) {
            return copyPiiCounts(source);
        }

        // An unknown table fails here, before the source is asked for any row.
        final Target target = TARGETS.get(table);
        if (target == null) {
            throw new IllegalArgumentException("MongoDB storage has no place for the table " + table + ".");
        }

        // The document list and the byte estimate are reset together after every flush, so both
        // always describe the same pending batch.
        final var collection = database.getCollection(target.collection());
        final List<Document> batch = new ArrayList<>();
        // Single-element arrays let the row callback update these counters, since a lambda cannot
        // assign to local variables.
        final long[] copied = {0};
        final long[] batchBytes = {0};
        // The source pushes each row into this callback; a row's document is built before the size
        // check, so a single oversized row is still sent in a batch of one.
        source.accept(row -> {
            batch.add(target.toDocument().apply(row));
            batchBytes[0] += approximateSize(row);
            // Example: 500 small rows flush on the 500th row; rows each carrying about 1 MiB of
            // binary flush on the 16th, once the estimate reaches 16 MiB.
            if (batch.size() == BATCH || batchBytes[0] >= BATCH_BYTES) {
                // A copy is passed so that clearing and refilling the reused list afterwards
                // cannot change what was handed to the driver.
                collection.insertMany(List.copyOf(batch));
                copied[0] += batch.size();
                batch.clear();
                batchBytes[0] = 0;
            }
        });
        // Rows left over after the last full batch are sent here; without this step any final
        // partial batch would never be written.
        if (!batch.isEmpty()) {
            collection.insertMany(List.copyOf(batch));
            copied[0] += batch.size();
        }
        // The count covers only rows whose insert call returned; a failing insertMany throws out
        // of copy with the current batch unsent and uncounted.
        return copied[0];
    }

    /**
     * A rough estimate of how much a row occupies: the length of binary values, two bytes
     * per character of text, and eight bytes for anything else.
     */
    private static long approximateSize(final Map<String, Object> row) {
        // Example: a row with a 24-character string, a 100-byte array and a Long is estimated at
        // 48 + 100 + 8 = 156; a null value also counts as 8.
        long size = 0;
        for (final Object value : row.values()) {
            size += value instanceof byte[] bytes ? bytes.length
                    : value instanceof String text ? text.length() * 2L : 8;
        }
        return size;
    }

    /**
     * Folds each pii_counts row into the {@code counts} of its already copied aggregate,
     * matched by user, context and bucket start. A row with no aggregate to go in is an
     * error.
     */
    private long copyPiiCounts(final Consumer<Consumer<Map<String, Object>>> source) {
        // Only existing aggregates are updated, never inserted, so the aggregate collection must
        // already hold every bucket these rows refer to.
        final var aggregates = database.getCollection("pii_count_aggregates");
        final long[] copied = {0};

        // Each row costs one updateOne round trip; there is no batching here, unlike copy.
        source.accept(row -> {
            // The filter matches user, context and bucket start exactly, and the update sets one
            // key inside counts, for example counts.EMAIL to 3 for a row with pii_type EMAIL and
            // count 3.
            final long matched = aggregates.updateOne(
                    Filters.and(
                            Filters.eq("user_id", id(row, "user_id")),
                            Filters.eq("context", text(row, "context")),
                            Filters.eq("bucket_start", date(row, "bucket_start"))),
                    Updates.set("counts." + text(row, "pii_type"), int32(row, "count"))
            ).getMatchedCount();

            // Zero matches means no aggregate for the row, and more than one would mean duplicate
            // aggregates; either stops the copy with an exception at that row, leaving earlier
            // updates in place.
            if (matched != 1) {
                throw new IllegalStateException("The PII counts for context " + text(row, "context")
                        + " on " + date(row, "bucket_start").toInstant()
                        + " have no aggregate to go in.");
            }
            // Two rows with the same type for the same aggregate both count here, though the
            // second overwrites the first's value.
            copied[0]++;
        });

        return copied[0];
    }

    /**
     * The number of documents held for a table. For pii_counts, which are folded into
     * the aggregates, this is the number of per-type counts across all aggregates.
     */
    public long count(final String table) {
        // Counts are measured as keys in each aggregate's counts document, matching how
        // copyPiiCounts stored them.
        if ("pii_counts".equals(table)) {
            long counts = 0;
            final MongoCursor<Document> documents = database.getCollection("pii_count_aggregates").find().iterator();
            while (documents.hasNext()) {
                final Document aggregate = documents.next();
                final Document byType = aggregate.get("counts", Document.class);
                // Example: aggregates with counts {EMAIL: 3, SSN: 1} and {} give 2 + 0 = 2; an
                // aggregate lacking counts adds nothing.
                counts += byType == null ? 0 : byType.size();
            }
            return counts;
        }

        final Target target = TARGETS.get(table);
        if (target == null) {
            throw new IllegalArgumentException("MongoDB storage has no place for the table " + table + ".");
        }
        // countDocuments counts every document in the collection, including any that were there
        // before the copy.
        return database.getCollection(target.collection()).countDocuments();
    }

    /**
     * Reads the import back through the services a running server would use, and
     * decrypts a sample of what was written.
     *
     * @return a message for each thing that did not survive
     */
    public List<String> verify() {
        // Each check appends to the shared list instead of throwing, so one failure does not hide
        // the others; an empty list means everything checked passed.
        final List<String> problems = new ArrayList<>();
        verifySigningKeys(problems);
        verifyLedger(problems);
        verifyEncryptedFields(problems);
        return problems;
    }

    /**
     * Checks every stored public key, then the active private key, adding a message for each
     * failure.
     */
    private void verifySigningKeys(final List<String> problems) {
        final var collection = database.getCollection("signing_keys");

        // The public half of every key must be readable, not just the active one's.
        final MongoCursor<Document> keys = collection.find().iterator();
        while (keys.hasNext()) {
            final Document key = keys.next();
            final var keyId = key.getString("key_id");
            try {
                // The stored public key must parse as an EC key from X.509 encoding, the same way
                // CopiedPublicKeys reads it for signature checks.
                KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                        SigningKeyDocuments.publicPartFromDocument(key).getPublicKeyEncoded()));
            } catch (final Exception e) {
                problems.add("The public half of signing key " + keyId + " cannot be read: " + e.getMessage());
            }
        }

        // The active key is named by the state record whose _id is "active"; with no such record
        // there is no private key to check and the method stops.
        final var active = database.getCollection("signing_key_state")
                .find(Filters.eq("_id", "active")).first();
        if (active == null) {
            return;
        }

        final var activeKeyId = active.getString("key_id");
        // The named key is looked up by key_id among the copied keys.
        final var key = collection.find(Filters.eq("key_id", activeKeyId)).first();
        if (key == null) {
            problems.add("The active signing key " + activeKeyId + " was not copied.");
            return;
        }

        // The active private key must decrypt with this encryption service.
        try {
            // Decryption goes through the same document reader the running server uses, so this
            // also proves the private key decrypts with the configured encryption service.
            final SigningKeyEntity entity = SigningKeyDocuments.fromDocument(key, encryptionService);
            KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(entity.getPrivateKeyEncoded()));
        } catch (final Exception e) {
            problems.add("The active signing key " + activeKeyId + " cannot be decrypted: " + e.getMessage());
        }
    }

    /**
     * Validates every copied ledger chain through the MongoDB ledger service, which recomputes
     * hashes and checks signatures against the copied data.
     */
    private void verifyLedger(final List<String> problems) {
        // The audit publisher, legal hold service and evidence guard are built only because the
        // ledger service needs them; they all share the client.
        final AuditEventPublisher audit = new MongoDBAuditEventPublisher(client);
        // Signatures are checked against CopiedPublicKeys, so only the public keys written by this
        // import are consulted.
        final LedgerDataService ledger = new MongoLedgerDataService(client, encryptionService, audit,
                new MongoLegalHoldDataService(client, audit, new MongoEvidenceGuard(client)),
                new SigningService(new CopiedPublicKeys(database.getCollection("signing_keys")), null));

        final MongoCursor<Document> chains = database.getCollection("ledger_chains").find().iterator();
        while (chains.hasNext()) {
            final Document chain = chains.next();
            // The stored ObjectId is turned back to hex text, the form the ledger service takes
            // user ids in.
            final var userId = MongoIds.hex(chain.getObjectId("user_id"));
            final var documentId = chain.getString("document_id");
            // A chain record whose entries the service reports as not existing is skipped without
            // a message.
            if (!ledger.chainExists(userId, documentId)) {
                continue;
            }

            // A failed chain's message reports the hash chain and signature results separately and
            // adds the service's error text when there is one.
            final LedgerDataService.ChainValidation validation = ledger.validateChain(userId, documentId);
            if (!validation.valid()) {
                problems.add("The ledger chain for document " + documentId + " of user " + userId
                        + " does not validate: hash chain "
                        + (validation.hashChainValid() ? "valid" : "invalid")
                        + ", signatures " + (validation.signaturesValid() ? "valid" : "invalid")
                        + (validation.error() == null ? "" : ", " + validation.error()) + ".");
            }
        }
    }

    /**
     * Samples each listed field and reports any value that fails to decrypt; the list has 20
     * fields, so at most 100 values are tried.
     */
    private void verifyEncryptedFields(final List<String> problems) {
        for (final EncryptedField field : ENCRYPTED_FIELDS) {
            int checked = 0;
            // Only documents whose key field exists, is not empty and is not null are read, since
            // a value without a key is not encrypted; the cursor is closed by the try block.
            try (final MongoCursor<Document> documents = database.getCollection(field.collection()).find(
                    Filters.and(
                            Filters.exists(field.keyField()),
                            Filters.ne(field.keyField(), ""),
                            Filters.ne(field.keyField(), null))).iterator()) {
                while (documents.hasNext()) {
                    final Document document = documents.next();
                    // The limit is checked after fetching the next document, so the loop ends at
                    // the sixth match without decrypting it.
                    if (checked == SAMPLE) {
                        break;
                    }
                    // Binary fields are decrypted from their raw bytes and text fields from their
                    // string; the result is discarded, only success matters.
                    try {
                        if (field.bytes()) {
                            encryptionService.decryptBytes(
                                    document.get(field.field(), Binary.class).getData(),
                                    document.getString(field.keyField()));
                        } else {
                            encryptionService.decrypt(
                                    document.getString(field.field()),
                                    document.getString(field.keyField()));
                        }
                    } catch (final RuntimeException e) {
                        // Every failure is reported with the field and collection, and the
                        // sampling continues with the next document.
                        problems.add("The " + field.field() + " of a record in " + field.collection()
                                + " does not decrypt with this PHILTER_ENCRYPTION_KEY: " + e.getMessage());
                    }
                    // A failed sample counts toward the limit too, so at most five values per
                    // field are tried whether they pass or not.
                    checked++;
                }
            }
        }
    }

    /** Writes a record of the migration to the audit log of the MongoDB database. */
    public void recordMigration(final String source, final Map<String, Long> copied) {
        // Example: source "a.db" with copied counts users 3 and ledger 10 yields the fixed prefix,
        // then "source: a.db, users: 3, ledger: 10"; tables appear in the map's own iteration
        // order.
        final StringBuilder details = new StringBuilder("from: sqlite, source: ").append(source);
        copied.forEach((table, count) -> details.append(", ").append(table).append(": ").append(count));

        // The event goes to the target database's own audit collection through a publisher built
        // on the shared client.
        new MongoDBAuditEventPublisher(client).auditEvent(
                "storage-migration", AuditLogEvent.STORAGE_MIGRATED, null, null, "system", details.toString());
    }

    @Override
    public void close() {
        // A client passed in through the package constructor stays open for its caller to close.
        if (ownsClient) {
            client.close();
        }
    }

    /**
     * Serves the public keys that were copied, for verifying ledger signatures. Every
     * other operation is unsupported.
     */
    private static final class CopiedPublicKeys implements SigningKeyDataService {

        /**
         * The target's signing_keys collection, shared with the instance that created this object.
         */
        private final MongoCollection<Document> keys;

        CopiedPublicKeys(final MongoCollection<Document> keys) {
            this.keys = keys;
        }

        @Override
        public PublicKey findPublicKeyById(final String keyId) {
            // The key is found by key_id, not _id; only the first match is used.
            final Document key = keys.find(Filters.eq("key_id", keyId)).first();
            if (key == null) {
                // A missing key gives null rather than an exception, leaving the signing service
                // to decide how an unknown key id counts.
                return null;
            }
            try {
                return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                        SigningKeyDocuments.publicPartFromDocument(key).getPublicKeyEncoded()));
            } catch (final Exception e) {
                // A key that cannot be parsed also gives null, so verifyLedger reports it through
                // the chain's signature result rather than failing.
                return null;
            }
        }

        @Override
        public String regenerate(final String requestId, final String actingUserId,
                                  final String clientIpAddress, final String details) {
            // Everything below is unsupported, since verification only ever needs public keys by
            // id.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getActiveKeyId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SigningKey currentSigningKey() {
            throw new UnsupportedOperationException();
        }

        @Override
        public PublicKey getPublicKey() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getPublicKeyPem(final String keyId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getPublicKeyPem() {
            throw new UnsupportedOperationException();
        }

        @Override
        public PublicKeyInfo getPublicKeyInfo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isExternallyManaged() {
            throw new UnsupportedOperationException();
        }
    }

    private static String text(final Map<String, Object> row, final String column) {
        // A value that is not a String, or a missing column, fails or gives null according to
        // Java's cast rules: ClassCastException or null.
        return (String) row.get(column);
    }

    private static ObjectId id(final Map<String, Object> row, final String column) {
        final String value = (String) row.get(column);
        // Null and empty both give null, so an empty id column is stored as a null reference; any
        // other text that is not a valid ObjectId hex string makes the ObjectId constructor throw
        // IllegalArgumentException.
        return value == null || value.isEmpty() ? null : new ObjectId(value);
    }

    /**
     * A column that may hold a record id or plain text: valid ids become ObjectIds, and
     * anything else is kept as it is.
     */
    private static Object idOrText(final Map<String, Object> row, final String column) {
        final String value = (String) row.get(column);
        // Only values that RecordIds accepts become ObjectIds; any other text is stored unchanged
        // as a string.
        return RecordIds.isValid(value) ? new ObjectId(value) : value;
    }

    private static Date date(final Map<String, Object> row, final String column) {
        // Source timestamps are Long milliseconds since the epoch; Date takes the same unit, so no
        // conversion factor is needed.
        final Long value = (Long) row.get(column);
        return value == null ? null : new Date(value);
    }

    private static boolean bool(final Map<String, Object> row, final String column) {
        final Long value = (Long) row.get(column);
        // Any non-zero value is true, and a missing value is false, never null.
        return value != null && value != 0;
    }

    private static Integer int32(final Map<String, Object> row, final String column) {
        final Long value = (Long) row.get(column);
        // toIntExact throws ArithmeticException for a value outside the int range, such as
        // 3,000,000,000, rather than silently wrapping.
        return value == null ? null : Math.toIntExact(value);
    }

    private static long int64(final Map<String, Object> row, final String column) {
        final Long value = (Long) row.get(column);
        // Unlike int32, a missing value becomes 0, because the return type is a primitive long.
        return value == null ? 0 : value;
    }

    private static Binary binary(final Map<String, Object> row, final String column) {
        final byte[] value = (byte[]) row.get(column);
        // Wraps the raw bytes as a BSON Binary so the driver stores them as binary data.
        return value == null ? null : new Binary(value);
    }

    /** Leaves a field out of the document rather than putting a null in it. */
    private static void putIfPresent(final Document document, final String field, final Object value) {
        // Only a null is dropped; empty strings and zero values are still written.
        if (value != null) {
            document.put(field, value);
        }
    }

}
