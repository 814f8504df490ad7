/*
 * Keeps policy versions, policy contents looked up by hash, and the latest deletion of each policy
 * name in SQLite. Version rows seal their policy JSON under the version's user, while content rows
 * are sealed with no user. Queries that take a user build their owner condition through owner and
 * ownerParams, so a null user matches rows whose user_id is NULL and the placeholder values stay
 * aligned. The public version readers return only versions marked applied; findVersion and
 * markApplied also see versions still pending.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.PolicyVersionEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PolicyVersionDataService;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredPolicyVersionDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SQLite-backed store of policy versions, policy contents keyed by hash, and policy
 * deletions. A missing user matches rows whose {@code user_id} is {@code NULL}.
 */
public class SqlitePolicyVersionDataService extends StoredPolicyVersionDataService {

    private final SqliteDatabase database;
    private final EncryptionService encryptionService;

    public SqlitePolicyVersionDataService(final SqliteDatabase database,
                                          final EncryptionService encryptionService) {

        this.database = database;
        this.encryptionService = encryptionService;

    }

    /**
     * applied is stored as an integer, and any non-zero value reads as true.
     */
    private PolicyVersionEntity read(final Sql.Row row) throws SQLException {

        final PolicyVersionEntity version = new PolicyVersionEntity();
        version.setId(row.string("id"));
        version.setUserId(row.string("user_id"));
        version.setName(row.string("name"));
        version.setRevision(row.intValue("revision"));
        version.setContentHash(row.string("content_hash"));
        version.setPolicy(SecretFields.open(encryptionService, row.string("policy"), row.string("policy_key")));
        version.setCapturedTimestamp(row.date("captured_timestamp"));
        version.setAuthorId(row.string("author_id"));
        version.setApplied(row.intValue("applied") != 0);

        return version;

    }

    @Override
    protected void insertContent(final String contentHash, final String policyJson) {

        // Sealed with a null user, so content rows are not bound to any owner's key and are found
        // only by their hash.
        final SecretFields.Sealed sealed = SecretFields.seal(encryptionService, policyJson, null);

        database.write(connection -> Sql.update(connection,
                "INSERT INTO policy_contents (hash, policy, policy_key) VALUES (?, ?, ?)",
                contentHash, sealed.ciphertext(), sealed.key()));

    }

    @Override
    protected String findContent(final String contentHash) {

        // Opens the policy with the key stored on the same row; the hash alone selects it.
        return database.read(connection -> Sql.first(connection,
                "SELECT policy, policy_key FROM policy_contents WHERE hash = ?",
                row -> SecretFields.open(encryptionService, row.string("policy"), row.string("policy_key")), contentHash));

    }

    @Override
    protected void insertVersion(final PolicyVersionEntity version) {

        // A null result from seal is written as NULL in both policy columns, and the id is always
        // generated here rather than taken from the entity.
        final SecretFields.Sealed sealed = SecretFields.seal(encryptionService, version.getPolicy(), version.getUserId());

        database.write(connection -> Sql.update(connection,
                "INSERT INTO policy_versions (id, user_id, name, revision, content_hash, policy, policy_key, captured_timestamp, author_id, applied) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                RecordIds.newId(), version.getUserId(), version.getName(), version.getRevision(),
                version.getContentHash(),
                sealed == null ? null : sealed.ciphertext(),
                sealed == null ? null : sealed.key(),
                version.getCapturedTimestamp(), version.getAuthorId(), version.isApplied() ? 1 : 0));

    }

    @Override
    protected PolicyVersionEntity findVersion(final String name, final String userId, final int revision) {

        // There is no applied filter, so a version not yet marked applied is found too.
        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM policy_versions WHERE " + owner(userId) + " AND name = ? AND revision = ?",
                this::read, ownerParams(userId, name, revision).toArray()));

    }

    @Override
    public void markApplied(final String name, final String userId, final int revision) {

        // Only pending rows are touched; a second call for the same revision changes nothing, and
        // a missing version is ignored because the update count is not checked.
        database.write(connection -> Sql.update(connection,
                "UPDATE policy_versions SET applied = 1 WHERE " + owner(userId) + " AND name = ? AND revision = ? AND applied = 0",
                ownerParams(userId, name, revision).toArray()));

    }

    /**
     * Only a non-null user gets a placeholder, because user_id = ? never matches a NULL column in
     * SQL.
     */
    private static String owner(final String userId) {
        return userId == null ? "user_id IS NULL" : "user_id = ?";
    }

    /**
     * Adds the user only when it is non-null, keeping values in step with owner. Example: a null
     * user, name p and revision 3 give user_id IS NULL AND name = ? AND revision = ? with values
     * [p, 3]. List.of rejects null elements, so a null name or other extra value throws
     * NullPointerException.
     */
    private static List<Object> ownerParams(final String userId, final Object... more) {

        final List<Object> params = new ArrayList<>();
        if (userId != null) {
            params.add(userId);
        }
        params.addAll(List.of(more));

        return params;

    }

    @Override
    public List<PolicyVersionEntity> findAllByName(final String name, final String userId, final int offset, final int limit) {

        // Newest revision first; limit comes before offset to match LIMIT ? OFFSET ?.
        return database.read(connection -> Sql.query(connection,
                "SELECT * FROM policy_versions WHERE " + owner(userId) + " AND name = ? AND applied = 1 " +
                        "ORDER BY revision DESC LIMIT ? OFFSET ?", this::read,
                ownerParams(userId, name, limit, offset).toArray()));

    }

    @Override
    public Listings.Page<PolicyVersionEntity> listByName(final String name, final String userId, final boolean descending, final int offset, final int limit) {

        // Only the user and name values are passed here; the revision ordering in the requested
        // direction is handed to Sql.page as a sort.
        return database.read(connection -> Sql.page(connection, "policy_versions",
                Sql.where(owner(userId), "name = ?", "applied = 1"), ownerParams(userId, name),
                new Listings.Sort("revision", descending), offset, limit, this::read));

    }

    @Override
    public PolicyVersionEntity findByNameAndRevision(final String name, final String userId, final int revision) {

        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM policy_versions WHERE " + owner(userId) + " AND name = ? AND revision = ? AND applied = 1",
                this::read, ownerParams(userId, name, revision).toArray()));

    }

    @Override
    public void recordDeletion(final String userId, final String name, final int revision, final String deletedBy, final Date deletedAt) {

        // Keeps one row per user and name, so a later deletion overwrites the revision, author and
        // time of an earlier one.
        database.write(connection -> Sql.update(connection,
                "INSERT INTO policy_deletions (user_id, name, revision, deleted_by, deleted_at) VALUES (?, ?, ?, ?, ?) " +
                        "ON CONFLICT (user_id, name) DO UPDATE SET revision = excluded.revision, deleted_by = excluded.deleted_by, deleted_at = excluded.deleted_at",
                userId, name, revision, deletedBy, deletedAt));

    }

    @Override
    public List<String> findNames(final String userId) {

        // DISTINCT returns each name once however many applied versions it has; this filter uses
        // user_id = ? directly rather than owner.
        return database.read(connection -> Sql.query(connection,
                "SELECT DISTINCT name FROM policy_versions WHERE user_id = ? AND applied = 1", row -> row.string("name"), userId));

    }

    @Override
    public PolicyVersionDataService.Deletion findDeletion(final String userId, final String name) {

        // Only the time and author are read back; the revision stored by recordDeletion is not
        // part of the result.
        return database.read(connection -> Sql.first(connection,
                "SELECT deleted_at, deleted_by FROM policy_deletions WHERE " + owner(userId) + " AND name = ?",
                row -> new PolicyVersionDataService.Deletion(row.date("deleted_at"), row.string("deleted_by")),
                ownerParams(userId, name).toArray()));

    }

}
