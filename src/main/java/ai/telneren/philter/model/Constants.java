package ai.telneren.philter.model;

/**
 * Application-wide constants.
 */
public final class Constants {

    /** Largest request body, in bytes, for a POST to a document endpoint: 10 MB. */
    public static final long MAX_FILE_SIZE_BYTES = 10L * 1024 * 1024;

    /** Largest request body, in bytes, for every other request: 1 MB. */
    public static final long MAX_FILE_SIZE_BYTES_OTHER = 1024L * 1024;

    /**
     * Never instantiated; the class only holds constants.
     */
    private Constants() {
    }

}
