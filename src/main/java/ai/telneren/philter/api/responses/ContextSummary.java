/*
 * Read-only summary of one context: its name, creation time and owner, set once in the constructor
 * and returned by the getters.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class ContextSummary {

    private final String name;
    private final Date createdAt;
    /**
     * May be null; the constructor keeps whatever it is given, so leaving the owner out of a
     * listing means passing null here.
     */
    private final String owner;

    public ContextSummary(final String name, final Date createdAt, final String owner) {
        this.name = name;
        this.createdAt = createdAt;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    @Schema(description = "When the context was created.")
    public Date getCreatedAt() {
        return createdAt;
    }

    @Schema(description = "The username of the user the context belongs to. Present only in an all_users listing.")
    public String getOwner() {
        return owner;
    }

}
