package ai.telneren.philter.api.responses;

/**
 * The head of one document's ledger chain.
 */
public class LedgerEntryView {

}
