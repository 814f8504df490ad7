package ai.telneren.philter.data.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the encryption keys a policy stores in the policy document itself
 * rather than referencing them as {@code env:<VARIABLE>}.
 */
public final class PolicyKeyWarnings {

    /**
     * The logger is registered under PolicyDataService, so these warnings appear in that category.
     */
    private static final Logger LOGGER = LogManager.getLogger(PolicyDataService.class);

    /**
     * The policy sections that can hold a key.
     */
    private static final List<String> KEY_BEARING_SECTIONS = List.of("crypto", "fpe");

    /**
     * Logs one warning per section whose key is stored in the policy.
     *
     * @param policyName the policy being checked
     * @param policyAsJson the policy document
     */
    public static void warnAboutLiteralKeys(final String policyName, final String policyAsJson) {

        // Each scheme is warned about once, however many of its fields hold a literal value.
        for (final String scheme : keySectionsHoldingALiteralKey(policyAsJson)) {
            LOGGER.warn("Policy '{}' stores its {} key in the policy itself. Anyone who can read the policy can read that key and reverse what it encrypted, and every revision of the policy keeps it. Use \"env:VARIABLE_NAME\" to read it from an environment variable listed in POLICY_ALLOWED_ENV_KEYS instead.", policyName, scheme);
        }

    }

    /**
     * The sections that store a literal key, ordered as {@link #KEY_BEARING_SECTIONS}
     * lists them.
     */
    static List<String> keySectionsHoldingALiteralKey(final String policyAsJson) {

        final List<String> sections = new ArrayList<>();

        try {

            // Parsing the string "null" or an empty document returns null rather than throwing.
            final JsonObject policy = new Gson().fromJson(policyAsJson, JsonObject.class);

            if (policy == null) {
                return sections;
            }

            for (final String section : KEY_BEARING_SECTIONS) {

                // A section that is missing or not an object, such as a string or an array, is
                // ignored.
                if (policy.has(section) && policy.get(section).isJsonObject()) {

                    final JsonObject options = policy.getAsJsonObject(section);

                    for (final String field : List.of("key", "tweak")) {

                        // Only primitives are read; an object or array in "key" or "tweak" is not
                        // a literal key.
                        if (options.has(field) && options.get(field).isJsonPrimitive()) {

                            final String value = options.get(field).getAsString();

                            // Blank values and values in the "env:" form are not counted; the
                            // prefix test is case-sensitive.
                            if (value != null && !value.isBlank() && !value.startsWith("env:")) {
                                sections.add(section);
                                // One literal field is enough to flag the section, so checking
                                // stops here.
                                break;
                            }

                        }

                    }

                }

            }

        } catch (final RuntimeException notReadable) {
            // An unreadable document yields no warnings.
        }

        // Returns an empty list, never null, for bad JSON, a non-object top level or no literal
        // keys.
        return sections;

    }

    private PolicyKeyWarnings() {
    }

}
