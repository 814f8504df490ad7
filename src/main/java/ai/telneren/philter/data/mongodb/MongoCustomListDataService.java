/*
 * Persists per-user custom lists in the custom_lists collection through MongoRecords, which
 * converts entities to documents with CustomListDocuments and the injected EncryptionService; the
 * same service is passed when documents are read back. A unique index on user_id and name allows
 * one list of each name per user, which the name-based lookups and delete depend on. Inserts and
 * updates go through MongoRecords, while lookups, listing and deletes query its collection
 * directly.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.CustomListEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredCustomListDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.client.MongoClient;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;

public class MongoCustomListDataService extends StoredCustomListDataService {

    private static final String NAME_INDEX = "user_id_name_unique";

    private final EncryptionService encryptionService;
    private final MongoRecords<CustomListEntity> records;

    public MongoCustomListDataService(final MongoClient mongoClient, final EncryptionService encryptionService, final AuditEventPublisher auditEventPublisher) {

        super(auditEventPublisher);

        this.encryptionService = encryptionService;
        this.records = new MongoRecords<>(mongoClient, "custom_lists",
                list -> CustomListDocuments.toDocument(list, encryptionService));

        // the unique index keeps list names unique per user even under concurrent creates
        records.ensureIndex(Indexes.ascending("user_id", "name"), new IndexOptions()
                .unique(true).name(NAME_INDEX));

    }

    @Override
    protected String insert(final CustomListEntity list) {

        // Returns the id produced by MongoRecords.insert.
        return records.insert(list);

    }

    @Override
    protected void update(final CustomListEntity list) {

        records.update(list.getId(), list);

    }

    @Override
    public Map<String, List<String>> findItemsByNames(final String userId, final Collection<String> names) {

        // Missing or empty input returns an empty map without querying the database.
        if (userId == null || names == null || names.isEmpty()) {
            return Collections.emptyMap();
        }

        // One query fetches every requested list; names without a stored list are simply absent
        // from the returned map.
        final Bson filter = and(
                eq("user_id", MongoIds.objectId(userId)),
                in("name", names));

        final Map<String, List<String>> itemsByName = new HashMap<>();
        for (Document document : records.collection.find(filter)) {
            final CustomListEntity entity = CustomListDocuments.fromDocument(document, encryptionService);
            // The unique (user_id, name) index allows at most one document per name here, so put
            // never overwrites a value.
            itemsByName.put(entity.getName(), entity.getItems());
        }

        return itemsByName;

    }

    @Override
    public CustomListEntity findOneByName(final String name, final String userId) {

        final Document document = records.collection.find(
                and(eq("name", name), eq("user_id", MongoIds.objectId(userId)))).first();
        // Returns null when the user has no list of that name; a found document is converted with
        // the same encryption service used to write it.
        return document == null ? null : CustomListDocuments.fromDocument(document, encryptionService);

    }

    @Override
    public Listings.Page<CustomListEntity> list(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit) {

        // A null userId passes null instead of an owner filter to MongoListings.all, alongside the
        // name filter built from q.
        return MongoListings.page(records.collection,
            MongoListings.all(userId == null ? null : eq("user_id", MongoIds.objectId(userId)),
                MongoListings.contains("name", q)),
            sort, offset, limit, document -> CustomListDocuments.fromDocument(document, encryptionService));

    }

    @Override
    public void deleteByName(final String name, final String userId) {

        // Removes at most one list, which the unique index guarantees is the only match; a missing
        // name deletes nothing.
        records.collection.deleteOne(new Document("name", name)
                .append("user_id", MongoIds.objectId(userId)));

    }

}
