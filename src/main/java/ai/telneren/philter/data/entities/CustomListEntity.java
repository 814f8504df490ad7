/*
 * A mutable record of one user's named term list, with its description, the term items and a
 * separate encrypted-key value. The items sit in the list as plain strings, and no sealing or
 * opening is done here.
 */
package ai.telneren.philter.data.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's named list of terms. The items are stored sealed.
 */
public class CustomListEntity {

    private String id;
    private String userId;
    private String name;
    private String description;
    /**
     * Starts as an empty ArrayList, so a new entity has no items rather than null. Order is kept
     * and duplicates are allowed.
     */
    private List<String> items = new ArrayList<>();
    private String itemsEncryptedKey;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this entity.
     */
    public List<String> getItems() {
        return items;
    }

    /**
     * Keeps the passed list itself rather than a copy, and accepts null.
     */
    public void setItems(final List<String> items) {
        this.items = items;
    }

    public void setItemsEncryptedKey(final String itemsEncryptedKey) {
        this.itemsEncryptedKey = itemsEncryptedKey;
    }

}
