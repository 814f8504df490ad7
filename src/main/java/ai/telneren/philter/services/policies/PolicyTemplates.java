package ai.telneren.philter.services.policies;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The named, built-in policy templates, looked up by name.
 */
public final class PolicyTemplates {

    /** The name of the default template. */
    public static final String DEFAULT = "default";

    /**
     * Map.of is immutable and rejects null or duplicate keys. Each new template name must be
     * distinct and its JSON non-null.
     */
    private static final Map<String, String> TEMPLATES = Map.of(
        DEFAULT, DefaultPolicy.json()
    );

    private PolicyTemplates() {
    }

    /** Returns the policy JSON for the named template, or null if it does not exist. */
    public static String find(final String name) {
        // A null name is guarded here because Map.of's get throws on a null key.
        return name == null ? null : TEMPLATES.get(name);
    }

    /** The names of all available policy templates. */
    public static Set<String> names() {
        // A TreeSet returns a sorted, mutable copy, so callers cannot change the template keys.
        return new TreeSet<>(TEMPLATES.keySet());
    }

}
