package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.CustomListEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.services.encryption.EncryptionService;

import org.bson.Document;

/**
 * The document shape of a custom list. The items are stored as one sealed value of lines, with
 * the key that opens it in {@code items_encrypted_key}.
 */
public final class CustomListDocuments {

    /**
     * Holds only static mapping helpers and is never instantiated.
     */
    private CustomListDocuments() {
    }

    /**
     * Builds an entity from a stored document, opening the sealed items.
     *
     * @param document          the stored document
     * @param encryptionService opens the sealed items
     */
    public static CustomListEntity fromDocument(final Document document, final EncryptionService encryptionService) {
        final CustomListEntity list = new CustomListEntity();

        // Ids are stored as ObjectIds and carried on the entity as strings through MongoIds.hex.
        list.setId(MongoIds.hex(document.getObjectId("_id")));
        list.setUserId(MongoIds.hex(document.getObjectId("user_id")));
        list.setName(document.getString("name"));
        list.setDescription(document.getString("description"));
        // Empty or missing items open to an empty list.
        list.setItems(SecretFields.openLines(encryptionService, document.getString("items"),
                document.getString("items_encrypted_key")));
        // The stored key is kept on the entity as well as used to open the items above.
        list.setItemsEncryptedKey(document.getString("items_encrypted_key"));

        return list;
    }

    /**
     * Serializes an entity, sealing the items under the owning user's key. An update sets the whole
     * document, so the items are sealed again with a new key each time.
     *
     * @param list              the entity to store
     * @param encryptionService seals the items
     */
    public static Document toDocument(final CustomListEntity list, final EncryptionService encryptionService) {
        final Document document = new Document();
        // With no id, _id is left out and the driver generates one on insert.
        if (list.getId() != null) {
            document.put("_id", MongoIds.objectId(list.getId()));
        }
        // The same user id that is stored here also selects the key the items are sealed under.
        document.put("user_id", MongoIds.objectId(list.getUserId()));
        document.put("name", list.getName());
        document.put("description", list.getDescription());

        // An empty list is stored as ("", ""), as in SQLite.
        final SecretFields.Sealed items = SecretFields.sealLines(encryptionService, list.getItems(), list.getUserId());
        // Ciphertext and key come from one Sealed value and are written together; writing only one
        // would leave items the stored key cannot open.
        document.put("items", items.ciphertext());
        document.put("items_encrypted_key", items.key());
        return document;
    }

}
