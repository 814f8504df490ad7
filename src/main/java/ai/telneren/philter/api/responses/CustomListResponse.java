/*
 * Read-only view of a custom list; the constructor stores the items as given and normalizes only
 * the description.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class CustomListResponse {

    private final List<String> items;
    private final String description;

    public CustomListResponse(final List<String> items, final String description) {
        this.items = items;
        // Null becomes an empty string, so getDescription never returns null; a list with no
        // description reports "".
        this.description = description == null ? "" : description;
    }

    @Schema(description = "The list's items.")
    public List<String> getItems() {
        return items;
    }

    @Schema(description = "The list's description, or an empty string if it has none.")
    public String getDescription() {
        return description;
    }

}
