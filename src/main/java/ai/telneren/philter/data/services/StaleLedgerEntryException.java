package ai.telneren.philter.data.services;

/**
 * Thrown when a ledger entry does not follow the chain's latest entry, so it
 * is not saved.
 */
public class StaleLedgerEntryException extends IllegalStateException {

    /**
     * A true chainEmpty means the entry pointed to a predecessor while the chain had no entries.
     */
    public StaleLedgerEntryException(final String documentId, final boolean chainEmpty) {
        super(chainEmpty
                ? "The ledger entry for document " + documentId + " links to an earlier entry, but the chain is empty; it was not saved."
                : "The ledger entry for document " + documentId + " does not follow the chain's latest entry; it was not saved.");
    }

}
