package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * The head of one document's ledger chain.
 */
public class LedgerEntryView {

    private final String documentId;
    private final String filename;
    private final Date timestamp;
    private final String hash;
    private final Long chainPosition;
    private final String policyName;
    private final Integer policyVersion;
    private final String policyContentHash;

    public LedgerEntryView(final String documentId, final String filename, final Date timestamp, final String hash,
                           final Long chainPosition, final String policyName, final Integer policyVersion,
                           final String policyContentHash) {
        this.documentId = documentId;
        this.filename = filename;
        this.timestamp = timestamp;
        this.hash = hash;
        this.chainPosition = chainPosition;
        this.policyName = policyName;
        this.policyVersion = policyVersion;
        this.policyContentHash = policyContentHash;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getFilename() {
        return filename;
    }

    @Schema(description = "When the entry was written.")
    public Date getTimestamp() {
        return timestamp;
    }

    @Schema(description = "The entry's hash, which the next entry in the chain names as its previous hash.")
    public String getHash() {
        return hash;
    }

    @Schema(description = "The entry's position in its chain.", nullable = true)
    public Long getChainPosition() {
        return chainPosition;
    }

    public String getPolicyName() {
        return policyName;
    }

    @Schema(nullable = true)
    public Integer getPolicyVersion() {
        return policyVersion;
    }

    public String getPolicyContentHash() {
        return policyContentHash;
    }

}
