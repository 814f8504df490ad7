/*
 * Converts a legal hold between its entity form and a BSON document, field for field under
 * snake_case keys. The record id, owner id and setter id are written as ObjectIds through MongoIds
 * and read back as hex strings. Text and date fields are copied as they are.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.LegalHoldEntity;

import org.bson.Document;

/**
 * The document shape of a legal hold.
 */
public final class LegalHoldDocuments {

    private LegalHoldDocuments() {
    }

    public static LegalHoldEntity fromDocument(final Document document) {
        final LegalHoldEntity hold = new LegalHoldEntity();

        hold.setId(MongoIds.hex(document.getObjectId("_id")));
        hold.setUserId(MongoIds.hex(document.getObjectId("user_id")));
        hold.setReference(document.getString("reference"));
        hold.setScopeType(document.getString("scope_type"));
        hold.setScopeValue(document.getString("scope_value"));
        hold.setReason(document.getString("reason"));
        hold.setSetAt(document.getDate("set_at"));
        // The user who set the hold is stored as an ObjectId, like the owner.
        hold.setSetByUserId(MongoIds.hex(document.getObjectId("set_by_user_id")));

        return hold;
    }

    public static Document toDocument(final LegalHoldEntity hold) {
        final Document document = new Document();
        // With no id the document gets no _id key, so an insert of it receives one generated by
        // the driver.
        if (hold.getId() != null) {
            document.put("_id", MongoIds.objectId(hold.getId()));
        }
        document.put("user_id", MongoIds.objectId(hold.getUserId()));
        document.put("reference", hold.getReference());
        document.put("scope_type", hold.getScopeType());
        document.put("scope_value", hold.getScopeValue());
        document.put("reason", hold.getReason());
        document.put("set_at", hold.getSetAt());
        document.put("set_by_user_id", MongoIds.objectId(hold.getSetByUserId()));
        return document;
    }

}
