/*
 * Maps context records between ContextEntity and their MongoDB document, turning ObjectId fields
 * into hex strings on read and back on write. Absent fields read back with defaults:
 * ContextEntryDataService.MAX_CONTEXT_SIZE for the maximum size, disambiguation and ledger off, a
 * 48-hour time to live, and the Document disambiguation scope.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.ContextEntity;
import ai.telneren.philter.data.services.ContextEntryDataService;

import org.bson.Document;

/**
 * The document shape of a context.
 */
public final class ContextDocuments {

    private ContextDocuments() {
    }

    public static ContextEntity fromDocument(final Document document) {
        final ContextEntity contextEntity = new ContextEntity();

        contextEntity.setId(MongoIds.hex(document.getObjectId("_id")));
        contextEntity.setUserId(MongoIds.hex(document.getObjectId("user_id")));
        contextEntity.setContextName(document.getString("context_name"));
        // A document without max_size gets the shared maximum context size.
        contextEntity.setMaxSize(document.getInteger("max_size", ContextEntryDataService.MAX_CONTEXT_SIZE));
        contextEntity.setDisambiguation(document.getBoolean("disambiguation", false));
        // Documents without the field default to the Document scope.
        contextEntity.setDisambiguationScope(document.getString("disambiguation_scope") != null
                ? document.getString("disambiguation_scope") : "Document");
        contextEntity.setLedger(document.getBoolean("ledger", false));
        // slot has no default, so a missing field reads back as null.
        contextEntity.setSlot(document.getInteger("slot"));
        // A missing ttl_in_hours means 48 hours.
        contextEntity.setTtlInHours(document.getInteger("ttl_in_hours", 48));
        contextEntity.setTimestamp(document.getDate("timestamp"));

        return contextEntity;
    }

    public static Document toDocument(final ContextEntity entity) {
        final Document document = new Document();
        // Without an id, _id is left out rather than stored as null.
        if (entity.getId() != null) {
            document.put("_id", MongoIds.objectId(entity.getId()));
        }
        document.put("user_id", MongoIds.objectId(entity.getUserId()));
        document.put("context_name", entity.getContextName());
        document.put("max_size", entity.getMaxSize());
        document.put("disambiguation", entity.isDisambiguation());
        document.put("disambiguation_scope", entity.getDisambiguationScope());
        document.put("ledger", entity.isLedger());
        // Written even when null, so the field exists as a BSON null and reads back as null.
        document.put("slot", entity.getSlot());
        document.put("ttl_in_hours", entity.getTtlInHours());
        document.put("timestamp", entity.getTimestamp());
        return document;
    }

}
