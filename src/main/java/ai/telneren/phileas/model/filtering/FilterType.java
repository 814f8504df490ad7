// Minimal stand-in for the filtering library's type, holding only the members this service calls.
package ai.telneren.phileas.model.filtering;

/**
 * The types of information a filter finds.
 */
public enum FilterType {

    /**
     * The key string, not the constant name, is what PII counts are stored under; changing it
     * splits a type's counts.
     */
    PERSON("person"),
    SSN("ssn"),
    EMAIL_ADDRESS("email-address");

    private final String type;

    FilterType(final String type) {
        this.type = type;
    }

    /**
     * The type's key, for example {@code email-address}. PII counts are keyed by it.
     */
    public String getType() {
        return type;
    }

}
