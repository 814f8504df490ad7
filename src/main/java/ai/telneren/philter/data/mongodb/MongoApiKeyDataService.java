/*
 * Stores API keys in the api_keys collection for StoredApiKeyDataService. Ending a key sets a
 * deleted flag instead of removing the document. Besides lookups by hash and id, it lists and
 * counts a user's live keys and updates their scopes. It also runs the session key lifecycle:
 * touch pushes the idle expiry of a live session key forward, due selects session keys past either
 * expiry, and end or endIfDue marks keys deleted and strips client details. Updates filter on
 * owner and deletion state, and most report success from the matched count, so the caller learns
 * whether the target key was still there.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredApiKeyDataService;
import ai.telneren.philter.services.cache.ApiKeyCache;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Indexes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gt;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;

public class MongoApiKeyDataService extends StoredApiKeyDataService {

    private final MongoRecords<ApiKeyEntity> records;
    private final MongoCollection<Document> collection;

    public MongoApiKeyDataService(final MongoClient mongoClient, final AuditEventPublisher auditEventPublisher, final ApiKeyCache apiKeyCache) {

        super(auditEventPublisher, apiKeyCache);

        records = new MongoRecords<>(mongoClient, "api_keys", ApiKeyDocuments::toDocument);
        collection = records.collection;

        // Each index matches a query shape below: hash lookups by deletion state, a user's keys
        // sorted by timestamp, and session key sweeps.
        records.ensureIndex(Indexes.ascending("api_key_hash", "deleted"));
        records.ensureIndex(Indexes.ascending("user_id", "deleted", "timestamp"));
        records.ensureIndex(Indexes.ascending("session", "deleted"));

    }

    @Override
    protected String insert(final ApiKeyEntity key) {
        return records.insert(key);
    }

    @Override
    protected boolean existsByHash(final String apiKeyHash) {
        // Deleted keys count here as well, so a hash that was ever stored stays taken.
        return collection.find(new Document("api_key_hash", apiKeyHash)).first() != null;
    }

    @Override
    protected ApiKeyEntity findActiveByHash(final String apiKeyHash) {
        final var document = collection.find(new Document("api_key_hash", apiKeyHash).append("deleted", false)).first();
        return document == null ? null : ApiKeyDocuments.fromDocument(document);
    }

    @Override
    protected boolean isEndedSessionByHash(final String apiKeyHash) {
        // An ended session key is a session key that has been marked deleted.
        return collection.find(new Document("api_key_hash", apiKeyHash).append("session", true).append("deleted", true)).first() != null;
    }

    @Override
    public ApiKeyEntity findOneById(final String id) {
        // A null id returns null before MongoIds.objectId sees it.
        if (id == null) {
            return null;
        }
        final var document = collection.find(new Document("_id", MongoIds.objectId(id)).append("deleted", false)).first();
        return document == null ? null : ApiKeyDocuments.fromDocument(document);
    }

    @Override
    public List<ApiKeyEntity> findAllBySession(final String userId, final int offset, final int limit, final Boolean session, final boolean descending) {

        final var keys = new ArrayList<ApiKeyEntity>();
        // Offset and limit apply after sorting by timestamp, so pages follow creation order in the
        // chosen direction.
        try (final var cursor = collection.find(activeKeys(userId, session))
                .sort(MongoListings.sort(new Listings.Sort("timestamp", descending)))
                .skip(offset)
                .limit(limit)
                .iterator()) {

            while (cursor.hasNext()) {
                final var document = cursor.next();
                keys.add(ApiKeyDocuments.fromDocument(document));
            }
        }

        return keys;

    }

    @Override
    public int countBySession(final String userId, final Boolean session) {
        // The long count is narrowed to int.
        return (int) collection.countDocuments(activeKeys(userId, session));
    }

    private static Document activeKeys(final String userId, final Boolean session) {
        final var query = new Document("deleted", false).append("user_id", MongoIds.objectId(userId));
        if (session != null) {
            // true matches only keys flagged as sessions, while false uses $ne true and so also
            // matches documents with no session field.
            query.append("session", session ? true : new Document("$ne", true));
        }
        return query;
    }

    @Override
    public int count(final String userId, final boolean includeDeleted) {

        final var query = new Document();
        // With includeDeleted set and a null userId, the query is empty and counts every document.
        if (!includeDeleted) {
            query.append("deleted", false);
        }
        if (userId != null) {
            query.append("user_id", MongoIds.objectId(userId));
        }

        return (int) collection.countDocuments(query);

    }

    @Override
    protected boolean setScopes(final String id, final String userId, final Set<String> scopes) {
        // The matched count is used rather than the modified count, so setting the same scopes
        // again still returns true; ne deleted true also matches a document that has no deleted
        // field.
        return collection.updateOne(
                and(eq("_id", MongoIds.objectId(id)), eq("user_id", MongoIds.objectId(userId)), ne("deleted", true)),
                new Document("$set", new Document("scopes", new ArrayList<>(scopes)))).getMatchedCount() == 1;
    }

    private static Document ended(final Date when) {
        // Ending records when it happened and removes the stored client address and user agent.
        return new Document("$set", new Document("deleted", true).append("deleted_at", when))
                .append("$unset", new Document("client_address", "").append("user_agent", ""));
    }

    @Override
    protected void end(final List<String> ids, final String userId, final Date when) {
        // Only keys of the given user that are not yet ended are changed, so an already ended key
        // keeps its first deleted_at.
        collection.updateMany(and(in("_id", MongoIds.objectIds(ids)), eq("user_id", MongoIds.objectId(userId)), eq("deleted", false)), ended(when));
    }

    @Override
    protected boolean touch(final String id, final Date now, final Date idleExpiresAt) {
        // Succeeds only for a live session key whose absolute and idle expiries are both after
        // now; false means the key is ended, expired, missing, or not a session key.
        return collection.updateOne(
                and(eq("_id", MongoIds.objectId(id)), eq("session", true), eq("deleted", false), gt("expires_at", now), gt("idle_expires_at", now)),
                new Document("$set", new Document("last_used_at", now).append("idle_expires_at", idleExpiresAt)))
                .getMatchedCount() == 1;
    }

    private static Bson due(final Date now) {
        // Uses lte, so a key whose expiry equals now is already due; either expiry is enough.
        return and(eq("session", true), eq("deleted", false), or(lte("expires_at", now), lte("idle_expires_at", now)));
    }

    @Override
    protected List<ApiKeyEntity> findDueSessionKeys(final String sessionKeyId, final Date now) {
        final var keys = new ArrayList<ApiKeyEntity>();
        // A null sessionKeyId sweeps every due session key; otherwise only that key, and only if
        // it is due.
        try (final var cursor = collection.find(sessionKeyId == null ? due(now)
                : and(eq("_id", MongoIds.objectId(sessionKeyId)), due(now))).iterator()) {
            while (cursor.hasNext()) {
                final var document = cursor.next();
                keys.add(ApiKeyDocuments.fromDocument(document));
            }
        }
        return keys;
    }

    @Override
    protected boolean endIfDue(final String id, final Date now) {
        // The due test is repeated inside the update, so a key touched or ended by another caller
        // since it was found is left alone and false is returned.
        return collection.updateOne(and(eq("_id", MongoIds.objectId(id)), due(now)), ended(now)).getMatchedCount() == 1;
    }

    @Override
    protected List<ApiKeyEntity> findActiveSessionKeys(final String userId, final String keepKeyId) {
        final var keys = new ArrayList<ApiKeyEntity>();
        // keepKeyId leaves one key out of the result; without it an empty Document adds no
        // condition.
        try (final var cursor = collection.find(and(eq("user_id", MongoIds.objectId(userId)), eq("session", true), eq("deleted", false),
                keepKeyId == null ? new Document() : ne("_id", MongoIds.objectId(keepKeyId)))).iterator()) {
            while (cursor.hasNext()) {
                final var document = cursor.next();
                keys.add(ApiKeyDocuments.fromDocument(document));
            }
        }
        return keys;
    }

}
