package ai.telneren.philter.api.responses;

/**
 * The status of a redaction job: its type, its status, and, when set, its error,
 * the hash of the configuration it applied, and the policy it applied.
 */
public class GetRedactionStatusResponse {

    private final String type;
    private final String status;
    private String error;
    private String effectiveConfigurationHash;

    /**
     * The caller's document ID for the input.
     */
    private final String documentId;

    // The policy the job applied: its name, version, and content hash.
    private String policyName;
    /**
     * Boxed so that a missing version can be reported as null.
     */
    private Integer policyVersion;
    private String policyContentHash;

    /**
     * The reason a failed job ended there.
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * The hash of the policy configuration the job applied.
     */
    public String getEffectiveConfigurationHash() {
        return effectiveConfigurationHash;
    }

    public void setEffectiveConfigurationHash(String effectiveConfigurationHash) {
        this.effectiveConfigurationHash = effectiveConfigurationHash;
    }

    /**
     * Only type, status and document ID are fixed at construction. The error, the configuration
     * hash and the policy are set later if they apply.
     */
    public GetRedactionStatusResponse(final String type, final String status, final String documentId) {
        this.type = type;
        this.status = status;
        this.documentId = documentId;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public Integer getPolicyVersion() {
        return policyVersion;
    }

    public String getPolicyContentHash() {
        return policyContentHash;
    }

    // A negative version means there is none, and is reported as null.
    public void setPolicy(final String policyName, final int policyVersion, final String policyContentHash) {
        this.policyName = policyName;
        this.policyVersion = policyVersion < 0 ? null : policyVersion;
        this.policyContentHash = policyContentHash;
    }

}
