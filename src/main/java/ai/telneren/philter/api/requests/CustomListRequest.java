/*
 * Carries a custom list's items and description, held exactly as set, with none of the schema's
 * rules checked in this class.
 */
package ai.telneren.philter.api.requests;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class CustomListRequest {

    private List<String> items;
    /**
     * Null and the empty string stay distinct here, and the replace rules in the schema text
     * depend on that: null keeps the old description, while an empty string clears it.
     */
    private String description;

    @Schema(description = "The list's items. Required, with at least one item that is not empty.", requiredMode = Schema.RequiredMode.REQUIRED)
    public List<String> getItems() {
        return items;
    }

    public void setItems(final List<String> items) {
        this.items = items;
    }

    @Schema(description = "The list's description. On create, left out means an empty string. On replace, left out keeps the list's description, and an empty string clears it.")
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

}
