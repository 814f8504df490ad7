package ai.telneren.philter.services.filtering;

import ai.telneren.phileas.policy.Policy;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * Checks whether the filtering library can load a policy, so a policy it would refuse is
 * rejected before it is stored.
 */
public final class PolicyLoadCheck {

    /**
     * The class has no fields, so a single instance is safe to share.
     */
    private static final PolicyLoadCheck SHARED = new PolicyLoadCheck();

    private PolicyLoadCheck() {
    }

    /**
     * The instance every caller shares; it holds no state.
     */
    public static PolicyLoadCheck shared() {
        return SHARED;
    }

    /**
     * Gets the reason the policy cannot be loaded.
     *
     * <p>Each identifier is read into a filter's configuration (an object, or a list of them),
     * so a single value in its place cannot be loaded.</p>
     *
     * @param policy The parsed policy, whose identifiers are a non-empty object.
     * @return {@code null} when the policy can be loaded, else a reason to show the user.
     */
    public String refusal(final Policy policy) {

        // Only the top level of each identifier is checked, so a list holding single values passes
        // here. The policy's identifiers must not be null.
        for (final Map.Entry<String, JsonElement> identifier : policy.getIdentifiers().entrySet()) {
            // Gson's JSON null is not a primitive, so an identifier set to null passes. Strings,
            // numbers and booleans are refused.
            if (identifier.getValue().isJsonPrimitive()) {
                return "The identifier '" + identifier.getKey() + "' must be an object or a list, not a single value.";
            }
        }

        return null;

    }

}
