/*
 * Keeps each user's always-redact and never-redact term lists in one redact_lists row, each list
 * sealed as lines under the user's key with its own revision counter. Every write first makes sure
 * the user's row exists, then rewrites the chosen list and bumps that list's counter by one.
 * writeIfAt adds a check on one list's counter in which a missing row counts as revision 0, and
 * revisions reports 0 for both lists in that same case, so the two agree.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.RedactListsEntity;
import ai.telneren.philter.data.services.RedactListsDataService;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredRedactListsDataService;
import ai.telneren.philter.services.cache.RedactionCache;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The SQLite-backed store of redact lists. Each list is stored as one sealed blob of lines with
 * its own revision counter, in one row per user.
 */
public class SqliteRedactListsDataService extends StoredRedactListsDataService {

    private final SqliteDatabase database;
    private final EncryptionService encryptionService;

    public SqliteRedactListsDataService(final SqliteDatabase database,
                                        final EncryptionService encryptionService,
                                        final AuditEventPublisher auditEventPublisher,
                                        final RedactionCache redactionCache) {

        super(auditEventPublisher, redactionCache);

        this.database = database;
        this.encryptionService = encryptionService;

    }

    /**
     * Each list is opened as lines with the key stored in its matching _key column.
     */
    private RedactListsEntity read(final Sql.Row row) throws SQLException {

        final RedactListsEntity entity = new RedactListsEntity();
        entity.setId(row.string("id"));
        entity.setUserId(row.string("user_id"));
        entity.setTermsToAlwaysRedact(SecretFields.openLines(encryptionService, row.string("terms_to_always_redact"), row.string("terms_to_always_redact_key")));
        entity.setTermsToNeverRedact(SecretFields.openLines(encryptionService, row.string("terms_to_never_redact"), row.string("terms_to_never_redact_key")));
        entity.setAlwaysRedactRevision(row.longValue("always_redact_revision"));
        entity.setNeverRedactRevision(row.longValue("never_redact_revision"));

        return entity;

    }

    /**
     * Any value other than ALWAYS maps to the never-redact columns; writeList derives the key
     * column by adding _key to the name returned here.
     */
    private static String column(final RedactListsDataService.RedactList list) {
        return list == RedactListsDataService.RedactList.ALWAYS ? "terms_to_always_redact" : "terms_to_never_redact";
    }

    private static String revision(final RedactListsDataService.RedactList list) {
        return list == RedactListsDataService.RedactList.ALWAYS ? "always_redact_revision" : "never_redact_revision";
    }

    /**
     * A new row gets a fresh id; when the user already has one the insert does nothing and the
     * existing id is kept, so this can run before every write.
     */
    private static void ensureRow(final Connection connection, final String userId) throws SQLException {

        Sql.update(connection, "INSERT INTO redact_lists (id, user_id) VALUES (?, ?) ON CONFLICT (user_id) DO NOTHING",
                RecordIds.newId(), userId);

    }

    /**
     * Column names in the statement come only from column and revision, not from input; the sealed
     * value and its key are replaced together and that list's revision rises by one.
     */
    private void writeList(final Connection connection, final String userId, final RedactListsDataService.RedactList list,
                           final List<String> terms) throws SQLException {

        final SecretFields.Sealed sealed = SecretFields.sealLines(encryptionService, terms, userId);

        Sql.update(connection,
                "UPDATE redact_lists SET " + column(list) + " = ?, " + column(list) + "_key = ?, " +
                        revision(list) + " = " + revision(list) + " + 1 WHERE user_id = ?",
                sealed.ciphertext(), sealed.key(), userId);

    }

    /**
     * Creates the user's row if it is missing, then writes each given list, all in one write.
     */
    @Override
    protected void write(final String userId, final java.util.Map<RedactListsDataService.RedactList, List<String>> lists) {

        // ensureRow must run first, since the UPDATE in writeList changes nothing when the user
        // has no row; an empty map still creates the row.
        database.write(connection -> {

            ensureRow(connection, userId);
            for (final java.util.Map.Entry<RedactListsDataService.RedactList, List<String>> entry : lists.entrySet()) {
                writeList(connection, userId, entry.getKey(), entry.getValue());
            }

            return null;

        });

    }

    @Override
    protected RedactListsDataService.ListContents writeIfAt(final String userId, final RedactListsDataService.RedactList list,
                                                            final List<String> terms, final Long expectedRevision) {

        return database.write(connection -> {

            // Reads the counter of the target list only, so the other list's revision has no
            // effect on the check.
            final Long current = Sql.first(connection,
                    "SELECT " + revision(list) + " AS r FROM redact_lists WHERE user_id = ?", row -> row.longValue("r"), userId);

            // A null expectation skips the check, and a missing row counts as 0. Example: expected
            // 0 with no row passes, the row is created and the counter becomes 1; expected 2
            // against a stored 3 returns null and writes nothing.
            if (expectedRevision != null && expectedRevision != (current == null ? 0L : current)) {
                return null;
            }

            ensureRow(connection, userId);
            writeList(connection, userId, list, terms);

            // The row is read back inside the same write, so the returned contents reflect the new
            // revision and terms.
            return contents(Sql.first(connection,
                    "SELECT * FROM redact_lists WHERE user_id = ?", this::read, userId), list);

        });

    }

    @Override
    public RedactListsEntity find(final String userId) {

        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM redact_lists WHERE user_id = ?", this::read, userId));

    }

    @Override
    public RedactListsDataService.Revisions revisions(final String userId) {

        final RedactListsDataService.Revisions revisions = database.read(connection -> Sql.first(connection,
                "SELECT always_redact_revision, never_redact_revision FROM redact_lists WHERE user_id = ?",
                row -> new RedactListsDataService.Revisions(row.longValue("always_redact_revision"), row.longValue("never_redact_revision")),
                userId));

        // A user with no row reports revision 0 for both lists, the same value writeIfAt assumes
        // for a missing row.
        return revisions == null ? new RedactListsDataService.Revisions(0L, 0L) : revisions;

    }

}
