package ai.telneren.philter.model;

/**
 * Scopes an API key can hold. Keys store their scopes as the strings given by {@link #value()}.
 */
public enum ApiKeyScope {

    /** Lists the recorded PII counts. */
    PII_COUNTS_READ("pii-counts:read");

    private final String value;

    ApiKeyScope(final String value) {
        this.value = value;
    }

    /**
     * The scope as stored on an API key and named in the API documentation.
     */
    public String value() {
        return value;
    }

    /**
     * The scope stored as the given string, or null when no scope has that name.
     */
    public static ApiKeyScope fromValue(final String value) {
        // A null or unknown value matches nothing and falls through to null.
        for (final ApiKeyScope scope : values()) {
            if (scope.value.equals(value)) {
                return scope;
            }
        }
        return null;
    }

}
