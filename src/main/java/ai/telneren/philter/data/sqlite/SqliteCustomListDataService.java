/*
 * Stores users' custom lists in the SQLite table custom_lists, implementing the hooks and lookups
 * of StoredCustomListDataService. Before each insert or update, a list's items are sealed through
 * SecretFields with the encryption service and stored as ciphertext plus an encrypted key. read
 * opens them again whenever a row is loaded. Lookups go by user id and list name, and every query
 * runs through the shared SqliteDatabase.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.CustomListEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredCustomListDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// SQLite-backed custom lists: the items are one ciphertext blob under the encryption service.
public class SqliteCustomListDataService extends StoredCustomListDataService {

    private final SqliteDatabase database;
    /**
     * Used both to seal items on write and to open them in read.
     */
    private final EncryptionService encryptionService;

    public SqliteCustomListDataService(final SqliteDatabase database, final EncryptionService encryptionService,
                                       final AuditEventPublisher auditEventPublisher) {
        super(auditEventPublisher);
        this.database = database;
        this.encryptionService = encryptionService;
    }

    /**
     * Instance method because opening the items needs the encryption service; the encrypted key is
     * also kept on the entity alongside the opened items.
     */
    private CustomListEntity read(final Sql.Row row) throws SQLException {
        final CustomListEntity list = new CustomListEntity();
        list.setId(row.string("id"));
        list.setUserId(row.string("user_id"));
        list.setName(row.string("name"));
        list.setDescription(row.string("description"));
        list.setItems(SecretFields.openLines(encryptionService, row.string("items"), row.string("items_encrypted_key")));
        list.setItemsEncryptedKey(row.string("items_encrypted_key"));
        return list;
    }

    @Override
    protected String insert(final CustomListEntity list) {
        // The id is made before the write so it can be returned; the entity is not given it here.
        final String id = RecordIds.newId();
        // Sealing takes the list's user id along with the items.
        final SecretFields.Sealed items = SecretFields.sealLines(encryptionService, list.getItems(), list.getUserId());
        database.write(connection -> Sql.update(connection, "INSERT INTO custom_lists (id, user_id, name, description, items, items_encrypted_key) VALUES (?, ?, ?, ?, ?, ?)",
                id, list.getUserId(), list.getName(), list.getDescription(), items.ciphertext(), items.key()));
        return id;
    }

    @Override
    protected void update(final CustomListEntity list) {
        // Items are sealed again on every update, giving a new ciphertext and key pair, and the
        // row is chosen by id alone.
        final SecretFields.Sealed items = SecretFields.sealLines(encryptionService, list.getItems(), list.getUserId());
        database.write(connection -> Sql.update(connection, "UPDATE custom_lists SET name = ?, description = ?, items = ?, items_encrypted_key = ? WHERE id = ?",
                list.getName(), list.getDescription(), items.ciphertext(), items.key(), list.getId()));
    }

    @Override
    public Map<String, List<String>> findItemsByNames(final String userId, final Collection<String> names) {
        // A missing user, a missing name collection or an empty one all give an empty map without
        // touching the database.
        if (userId == null || names == null || names.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<String, List<String>> itemsByName = new HashMap<>();
        // One lookup per name; a name with no list of this user is skipped.
        for (final String name : names) {
            final CustomListEntity list = findOneByName(name, userId);
            if (list != null) {
                // Keyed by the name as stored, and a repeated name in names just overwrites the
                // same key.
                itemsByName.put(list.getName(), list.getItems());
            }
        }
        return itemsByName;
    }

    @Override
    public CustomListEntity findOneByName(final String name, final String userId) {
        return database.read(connection -> Sql.first(connection, "SELECT * FROM custom_lists WHERE user_id = ? AND name = ?",
                this::read, userId, name));
    }

    @Override
    public Listings.Page<CustomListEntity> list(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit) {
        // Values are bound in the order their clauses appear, so the owner's id must be added
        // before Sql.contains is handed the list.
        final List<Object> params = new ArrayList<>();
        final String owner;
        if (userId != null) {
            owner = "user_id = ?";
            params.add(userId);
        } else {
            // With no user id, no owner clause is added and lists of all users match.
            owner = null;
        }
        final String where = Sql.where(owner, Sql.contains("name", q, params));
        return database.read(connection -> Sql.page(connection, "custom_lists", where, params, sort, offset, limit, this::read));
    }

    @Override
    public void deleteByName(final String name, final String userId) {
        // Deleting a name this user has no list under changes nothing and raises nothing here.
        database.write(connection -> Sql.update(connection, "DELETE FROM custom_lists WHERE user_id = ? AND name = ?", userId, name));
    }

}
