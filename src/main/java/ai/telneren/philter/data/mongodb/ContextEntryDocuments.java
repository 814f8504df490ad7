/*
 * Maps context entries between ContextEntryEntity and their MongoDB document, carrying the
 * ObjectId id and user id as hex strings in the entity. Every field is written as it stands, nulls
 * included. On read, only replacement_uuid has a default, false; other absent fields come back as
 * null.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.ContextEntryEntity;

import org.bson.Document;

/**
 * The document shape of a context entry.
 */
public final class ContextEntryDocuments {

    private ContextEntryDocuments() {
    }

    public static ContextEntryEntity fromDocument(final Document document) {
        final ContextEntryEntity contextEntryEntity = new ContextEntryEntity();

        contextEntryEntity.setId(MongoIds.hex(document.getObjectId("_id")));
        contextEntryEntity.setUserId(MongoIds.hex(document.getObjectId("user_id")));
        contextEntryEntity.setContextName(document.getString("context_name"));
        contextEntryEntity.setTokenHash(document.getString("token_hash"));
        contextEntryEntity.setReplacement(document.getString("replacement"));
        contextEntryEntity.setReplacementUuid(document.getBoolean("replacement_uuid", false));
        // getLong returns null when reads is absent, and throws ClassCastException if the value
        // was stored as a 32-bit integer.
        contextEntryEntity.setReads(document.getLong("reads"));
        contextEntryEntity.setTimestamp(document.getDate("timestamp"));
        contextEntryEntity.setFilterType(document.getString("filter_type"));

        return contextEntryEntity;
    }

    public static Document toDocument(final ContextEntryEntity entity) {
        final Document document = new Document();
        // Without an id, the document carries no _id field.
        if (entity.getId() != null) {
            document.put("_id", MongoIds.objectId(entity.getId()));
        }
        document.put("user_id", MongoIds.objectId(entity.getUserId()));
        document.put("context_name", entity.getContextName());
        document.put("token_hash", entity.getTokenHash());
        // The replacement is stored as given here, unlike the ledger's replacement, which is
        // sealed.
        document.put("replacement", entity.getReplacement());
        document.put("replacement_uuid", entity.isReplacementUuid());
        document.put("reads", entity.getReads());
        document.put("timestamp", entity.getTimestamp());
        document.put("filter_type", entity.getFilterType());
        return document;
    }

}
