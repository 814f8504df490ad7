package ai.telneren.philter.api.responses;

/**
 * A ledger chain head as it appears on an all-users listing, naming the user it belongs to.
 */
public class OwnedLedgerEntryView extends LedgerEntryView {

}
