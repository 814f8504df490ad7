/*
 * Read-only summary of one document job, built in a single constructor call. Only the policy
 * version is transformed on the way in; every other value is stored as passed.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class DocumentSummary {

    private final String type;
    private final String fileName;
    private final String status;
    /**
     * The Date reference is stored without copying, so changes to the caller's Date show through
     * getTimestamp.
     */
    private final Date timestamp;
    private final String documentId;
    private final String policyName;
    /**
     * Boxed so that a missing version can be reported as null instead of a number.
     */
    private final Integer policyVersion;
    private final String policyContentHash;

    public DocumentSummary(final String type, final String fileName, final String status, final Date timestamp,
                           final String documentId, final String policyName, final int policyVersion,
                           final String policyContentHash) {
        this.type = type;
        this.fileName = fileName;
        this.status = status;
        this.timestamp = timestamp;
        this.documentId = documentId;
        this.policyName = policyName;
        // A negative version marks none: -1 stores null, while 0 and 3 are kept as 0 and 3.
        // Because the parameter is an int, a caller cannot pass null directly and must use a
        // negative value to mean none.
        this.policyVersion = policyVersion < 0 ? null : policyVersion;
        this.policyContentHash = policyContentHash;
    }

    @Schema(description = "What the job produces. redaction, a redacted document, is the only type.")
    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    public Date getTimestamp() {
        return timestamp;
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

}
