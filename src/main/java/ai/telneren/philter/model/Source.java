package ai.telneren.philter.model;

/**
 * Where a change came from, as recorded in the audit log.
 */
public enum Source {

    API("api"),
    UI("ui"),
    SYSTEM("system");

    private final String source;

    Source(final String source) {
        this.source = source;
    }

    /**
     * The lowercase form, such as "api", not the constant's name.
     */
    public String getSource() {
        return source;
    }

}
