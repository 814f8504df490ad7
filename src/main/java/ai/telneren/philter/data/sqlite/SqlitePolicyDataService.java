/*
 * Stores policies in SQLite, sealing the policy JSON, notes and description under the owning
 * user's key on every write and opening them with the key stored beside each field on every read.
 * Writes that replace a row carry revision checks in their WHERE clause and report success only
 * when exactly one row changed, so the inherited service can tell when another write got there
 * first. Revision numbers come from a separate counter table keyed by user and name, not from the
 * policies rows. Managed policies are excluded from deletion, the per-user name set, counts and
 * the own and cross-user listings, and are reached through findManaged and listManaged instead.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PolicyVersionDataService;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredPolicyDataService;
import ai.telneren.philter.services.cache.RedactionCache;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SQLite-backed store of policies. The policy, notes and description columns are sealed
 * under the owning user's key.
 */
public class SqlitePolicyDataService extends StoredPolicyDataService {

    /**
     * Appended to the replace WHERE clause so a write lands only if neither the revision nor the
     * details revision has moved since the entity was read; its two placeholders follow the id
     * placeholder.
     */
    private static final String UNCHANGED = " AND revision = ? AND details_revision = ?";

    private final SqliteDatabase database;
    private final EncryptionService encryptionService;

    public SqlitePolicyDataService(final SqliteDatabase database,
                                   final EncryptionService encryptionService,
                                   final AuditEventPublisher auditEventPublisher,
                                   final Gson gson,
                                   final PolicyVersionDataService policyVersionDataService,
                                   final RedactionCache redactionCache) {
        super(auditEventPublisher, gson, policyVersionDataService, redactionCache);

        this.database = database;
        this.encryptionService = encryptionService;

    }

    /**
     * Maps one policies row to an entity, opening each sealed column with the key stored in its
     * matching _key column; these column names must match the ones insert and replace write.
     */
    private PolicyEntity read(final Sql.Row row) throws SQLException {

        final PolicyEntity policy = new PolicyEntity();
        policy.setId(row.string("id"));
        policy.setUserId(row.string("user_id"));
        policy.setName(row.string("name"));
        policy.setPolicy(SecretFields.open(encryptionService, row.string("policy"), row.string("policy_key")));
        policy.setCreatedTimestamp(row.date("created_timestamp"));
        policy.setRevision(row.intValue("revision"));
        policy.setLastUpdatedTimestamp(row.date("last_updated_timestamp"));
        policy.setNotes(SecretFields.open(encryptionService, row.string("notes"), row.string("notes_key")));
        policy.setDescription(SecretFields.open(encryptionService, row.string("description"), row.string("description_key")));
        policy.setDetailsRevision(row.intValue("details_revision"));
        policy.setManaged(row.bool("managed"));

        return policy;

    }

    /**
     * Seals a secret field under the owning user's key.
     */
    private SecretFields.Sealed seal(final String value, final PolicyEntity policy) {
        // All three sealed fields of a policy use the entity's user id, so a policy that replace
        // moves to another user is resealed under the new user.
        return SecretFields.seal(encryptionService, value, policy.getUserId());
    }

    /**
     * These two accessors let a null result from seal be written as NULL in both the value and key
     * columns instead of throwing.
     */
    private static String ciphertext(final SecretFields.Sealed sealed) {
        return sealed == null ? null : sealed.ciphertext();
    }

    private static String key(final SecretFields.Sealed sealed) {
        return sealed == null ? null : sealed.key();
    }

    /**
     * Raises the counter for the user and name to at least <code>minimum</code>, then claims and
     * returns the next revision. A missing user is stored as an empty string.
     */
    @Override
    protected int reserveRevision(final String userId, final String name, final int minimum) {

        // All three statements run inside one database.write call. Example: a stored counter of 3
        // with minimum 5 is raised to 5, bumped to 6, and 5 is returned; a counter of 7 with
        // minimum 5 stays 7, becomes 8, and 7 is returned, so the result is never below minimum.
        return database.write(connection -> {

            // On first use the row starts at minimum; afterwards max keeps any higher stored
            // value, so the counter never moves backwards.
            Sql.update(connection,
                    "INSERT INTO policy_revision_counters (user_id, name, next) VALUES (?, ?, ?) " +
                            "ON CONFLICT (user_id, name) DO UPDATE SET next = max(next, excluded.next)",
                    userId == null ? "" : userId, name, minimum);

            Sql.update(connection,
                    "UPDATE policy_revision_counters SET next = next + 1 WHERE user_id = ? AND name = ?",
                    userId == null ? "" : userId, name);

            // Subtracting one turns the bumped value back into the revision just claimed, leaving
            // next at the following free number.
            return Sql.first(connection,
                    "SELECT next FROM policy_revision_counters WHERE user_id = ? AND name = ?",
                    row -> row.intValue("next"), userId == null ? "" : userId, name) - 1;

        });

    }

    @Override
    protected String insert(final PolicyEntity policy) {

        // The row always gets a fresh id from RecordIds rather than any id on the entity, and that
        // id is returned to the caller.
        final String id = RecordIds.newId();
        final SecretFields.Sealed json = seal(policy.getPolicy(), policy);
        final SecretFields.Sealed notes = seal(policy.getNotes(), policy);
        final SecretFields.Sealed description = seal(policy.getDescription(), policy);

        // Parameters are positional and follow the column list exactly, so a new column must be
        // added to both in the same place.
        database.write(connection -> Sql.update(connection,
                "INSERT INTO policies (id, user_id, name, policy, policy_key, created_timestamp, revision, last_updated_timestamp, notes, notes_key, description, description_key, details_revision, managed) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, policy.getUserId(), policy.getName(), ciphertext(json), key(json),
                policy.getCreatedTimestamp(), policy.getRevision(), policy.getLastUpdatedTimestamp(),
                ciphertext(notes), key(notes), ciphertext(description), key(description),
                policy.getDetailsRevision(), policy.isManaged()));

        return id;

    }

    /**
     * Rewrites every column of the row with this id, with condition appended to the WHERE clause;
     * a missing id and a failed revision check both give zero updated rows and so false.
     */
    private boolean replace(final PolicyEntity policy, final String condition, final Object... conditionValues) {

        final SecretFields.Sealed json = seal(policy.getPolicy(), policy);
        final SecretFields.Sealed notes = seal(policy.getNotes(), policy);
        final SecretFields.Sealed description = seal(policy.getDescription(), policy);

        final List<Object> params = new ArrayList<>(Arrays.asList(policy.getUserId(), policy.getName(),
                ciphertext(json), key(json), policy.getCreatedTimestamp(), policy.getRevision(),
                policy.getLastUpdatedTimestamp(), ciphertext(notes), key(notes), ciphertext(description),
                key(description), policy.getDetailsRevision(), policy.isManaged(), policy.getId()));
        // Condition values go after the id because condition is appended after WHERE id = ?, which
        // keeps values and placeholders in the same order.
        params.addAll(Arrays.asList(conditionValues));

        final int updated = database.write(connection -> Sql.update(connection,
                "UPDATE policies SET user_id = ?, name = ?, policy = ?, policy_key = ?, created_timestamp = ?, revision = ?, last_updated_timestamp = ?, notes = ?, notes_key = ?, description = ?, description_key = ?, details_revision = ?, managed = ? WHERE id = ?" +
                        condition, params.toArray()));

        return updated == 1;

    }

    @Override
    protected boolean replaceIfUnchanged(final PolicyEntity policy, final int expectedRevision, final int expectedDetailsRevision) {
        // Both counters must still equal the expected values, so a details-only update made in
        // between also makes this fail.
        return replace(policy, UNCHANGED, expectedRevision, expectedDetailsRevision);
    }

    @Override
    protected boolean replaceIfAtRevision(final PolicyEntity policy, final int expectedRevision) {
        // Only the main revision is checked, so details written since the read are overwritten
        // without being detected.
        return replace(policy, " AND revision = ?", expectedRevision);
    }

    @Override
    protected boolean updateDetailsIfUnchanged(final PolicyEntity policy, final String description, final String notes, final Date now) {

        // The SET list holds only the fields passed in, and a null description or notes leaves
        // that column untouched. Example: notes alone gives SET notes = ?, notes_key = ?,
        // details_revision = details_revision + 1, last_updated_timestamp = ?.
        final List<String> sets = new ArrayList<>();
        final List<Object> params = new ArrayList<>();

        if (description != null) {
            final SecretFields.Sealed sealed = seal(description, policy);
            sets.add("description = ?, description_key = ?");
            params.add(sealed.ciphertext());
            params.add(sealed.key());
        }
        if (notes != null) {
            final SecretFields.Sealed sealed = seal(notes, policy);
            sets.add("notes = ?, notes_key = ?");
            params.add(sealed.ciphertext());
            params.add(sealed.key());
        }

        // The details revision rises by one on every successful call, even when neither field was
        // given.
        sets.add("details_revision = details_revision + 1");
        sets.add("last_updated_timestamp = ?");
        // Values follow the SET order, then the WHERE order; the check uses the revision and
        // details revision on the entity, so it must still hold the values that were read.
        params.addAll(Arrays.asList(now, policy.getId(), policy.getUserId(), policy.getRevision(), policy.getDetailsRevision()));

        final int updated = database.write(connection -> Sql.update(connection,
                "UPDATE policies SET " + String.join(", ", sets) +
                        " WHERE id = ? AND user_id = ? AND revision = ? AND details_revision = ?", params.toArray()));

        return updated == 1;

    }

    @Override
    protected boolean delete(final String userId, final String name) {

        // Managed rows are never removed here; the result is true only when exactly one unmanaged
        // row matched the user and name.
        final int deleted = database.write(connection -> Sql.update(connection,
                "DELETE FROM policies WHERE user_id = ? AND name = ? AND managed = 0", userId, name));

        return deleted == 1;

    }

    /**
     * The managed policy with the given name, looked up across all users.
     */
    @Override
    protected PolicyEntity findManaged(final String name) {

        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM policies WHERE name = ? AND managed = 1", this::read, name));

    }

    @Override
    protected Set<String> findNames(final String userId) {

        // Managed policies are left out, and the names go into a set, so no order is kept.
        return database.read(connection -> new HashSet<>(Sql.query(connection,
                "SELECT name FROM policies WHERE user_id = ? AND managed = 0", row -> row.string("name"), userId)));

    }

    @Override
    public PolicyEntity findOne(final String name, final String userId) {

        // Unlike findNames and the listings, this lookup does not filter on managed, so a managed
        // row owned by this user is returned as well.
        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM policies WHERE user_id = ? AND name = ?", this::read, userId, name));

    }

    @Override
    public Integer findRevision(final String name, final String userId) {

        // Reads only the revision column, so nothing is decrypted.
        return database.read(connection -> Sql.first(connection,
                "SELECT revision FROM policies WHERE user_id = ? AND name = ?", row -> row.intValue("revision"), userId, name));

    }

    @Override
    public PolicyEntity findOneById(final String id, final String userId) {

        // Both id and user must match, so an id owned by another user is not found.
        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM policies WHERE id = ? AND user_id = ?", this::read, id, userId));

    }

    /**
     * Shared by the three listings: condition and params pick the rows, q adds a name filter
     * through Sql.contains, and Sql.page applies sort, offset and limit and maps each row with
     * read.
     */
    private Listings.Page<PolicyEntity> page(final String condition, final List<Object> params, final String q,
                                             final Listings.Sort sort, final int offset, final int limit) {

        // The same params list goes to Sql.contains and then to Sql.page, and each caller builds a
        // new ArrayList for it on every call.
        final String where = Sql.where(condition, Sql.contains("name", q, params));

        return database.read(connection -> Sql.page(connection, "policies", where, params, sort, offset, limit, this::read));

    }

    @Override
    public Listings.Page<PolicyEntity> listOwn(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit) {
        return page("user_id = ? AND managed = 0", new ArrayList<>(List.of(userId)), q, sort, offset, limit);
    }

    @Override
    public Listings.Page<PolicyEntity> listAcrossUsers(final String q, final Listings.Sort sort, final int offset, final int limit) {
        return page("managed = 0", new ArrayList<>(), q, sort, offset, limit);
    }

    @Override
    public Listings.Page<PolicyEntity> listManaged(final String q, final Listings.Sort sort, final int offset, final int limit) {
        return page("managed = 1", new ArrayList<>(), q, sort, offset, limit);
    }

    @Override
    public int count(final String userId) {

        // A null user counts unmanaged policies across all users; the COUNT comes back as a long
        // and is narrowed to int.
        return (int) (long) database.read(connection -> userId == null
                ? Sql.count(connection, "SELECT COUNT(*) AS n FROM policies WHERE managed = 0")
                : Sql.count(connection, "SELECT COUNT(*) AS n FROM policies WHERE managed = 0 AND user_id = ?", userId));

    }

}
