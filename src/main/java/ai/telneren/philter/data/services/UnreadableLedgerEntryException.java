package ai.telneren.philter.data.services;

/**
 * Thrown when a ledger entry cannot be read back.
 */
public class UnreadableLedgerEntryException extends RuntimeException {

    public UnreadableLedgerEntryException(final String documentId, final Throwable cause) {
        // The document id goes into the message and the original cause is kept for diagnosis.
        super("A ledger entry for document " + documentId + " could not be read.", cause);
    }

}
