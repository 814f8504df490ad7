/*
 * Persists legal holds in the legal_holds table, supplying the storage that
 * StoredLegalHoldDataService works through. Every lookup is limited to one user_id, except list
 * with a null userId, which covers all users. A hold covers either one document chain (scope_type
 * "document_chain" with the document id as scope_value) or all of a user's data (scope_type
 * "user"). findBlockingHoldsForDocument returns both kinds for a given document.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.LegalHoldEntity;
import ai.telneren.philter.data.services.EvidenceGuard;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredLegalHoldDataService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqliteLegalHoldDataService extends StoredLegalHoldDataService {

    private final SqliteDatabase database;

    public SqliteLegalHoldDataService(final SqliteDatabase database,
                                      final AuditEventPublisher auditEventPublisher,
                                      final EvidenceGuard guard) {

        super(auditEventPublisher, guard);

        this.database = database;

    }

    /**
     * Maps one row to an entity; every query in this class uses it.
     */
    private static LegalHoldEntity read(final Sql.Row row) throws SQLException {

        final LegalHoldEntity hold = new LegalHoldEntity();

        hold.setId(row.string("id"));
        hold.setUserId(row.string("user_id"));
        hold.setReference(row.string("reference"));
        hold.setScopeType(row.string("scope_type"));
        hold.setScopeValue(row.string("scope_value"));
        hold.setReason(row.string("reason"));
        hold.setSetAt(row.date("set_at"));
        hold.setSetByUserId(row.string("set_by_user_id"));

        return hold;

    }

    @Override
    protected void insert(final LegalHoldEntity hold) {

        // The row gets a fresh id from RecordIds, not the id carried by the entity, and that new
        // id is not set back on the entity.
        database.write(connection -> Sql.update(connection,
                "INSERT INTO legal_holds (id, user_id, reference, scope_type, scope_value, reason, set_at, set_by_user_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                RecordIds.newId(), hold.getUserId(), hold.getReference(), hold.getScopeType(), hold.getScopeValue(),
                hold.getReason(), hold.getSetAt(), hold.getSetByUserId()));

    }

    @Override
    protected void delete(final String reference, final String userId) {

        // Removes every hold of that user with that reference. If no hold matches, nothing happens
        // and no error is raised.
        database.write(connection -> Sql.update(connection,
                "DELETE FROM legal_holds WHERE user_id = ? AND reference = ?", userId, reference));

    }

    @Override
    public LegalHoldEntity findByReference(final String reference, final String userId) {

        // The reference is looked up only within this user, so the same reference held by another
        // user is not found.
        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM legal_holds WHERE user_id = ? AND reference = ?", SqliteLegalHoldDataService::read, userId, reference));

    }

    @Override
    public Listings.Page<LegalHoldEntity> list(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit) {

        final List<Object> params = new ArrayList<>();

        String owner = null;

        // With a null userId there is no owner filter, and holds of all users are listed.
        if (userId != null) {
            owner = "user_id = ?";
            params.add(userId);
        }

        // Sql.contains runs after the owner value is already in params, so its search values come
        // after userId, matching the order of the placeholders.
        final String where = Sql.where(owner, Sql.contains("reference", q, params));

        return database.read(connection -> Sql.page(connection, "legal_holds", where, params, sort, offset, limit, SqliteLegalHoldDataService::read));

    }

    @Override
    public List<LegalHoldEntity> findBlockingHoldsForDocument(final String userId, final String documentId) {

        // Matches a chain hold on exactly this document or any user-wide hold of the same user.
        // For "doc-1", a hold (document_chain, "doc-1") and any (user, ...) hold both block, while
        // (document_chain, "doc-2") does not.
        return database.read(connection -> Sql.query(connection,
                "SELECT * FROM legal_holds WHERE user_id = ? AND ((scope_type = ? AND scope_value = ?) OR scope_type = ?)",
                SqliteLegalHoldDataService::read, userId, "document_chain", documentId, "user"));

    }

    @Override
    public List<LegalHoldEntity> findAllHoldsForUser(final String userId) {

        // Returns all holds of the user, whatever their scope.
        return database.read(connection -> Sql.query(connection,
                "SELECT * FROM legal_holds WHERE user_id = ?", SqliteLegalHoldDataService::read, userId));

    }

}
