// Minimal stand-in for the filtering library's type, holding only the members this service calls.
package ai.telneren.phileas.policy;

import com.google.gson.JsonObject;

/**
 * A policy, as read from its JSON with Gson. Only the identifiers are kept; other members
 * of the JSON are ignored.
 */
public class Policy {

    /**
     * Gson sets this through reflection, not a constructor, so it stays null when the JSON holds
     * no identifiers.
     */
    private JsonObject identifiers;

    /**
     * The policy's identifiers, keyed by name, or {@code null} when the JSON has none.
     */
    public JsonObject getIdentifiers() {
        return identifiers;
    }

}
