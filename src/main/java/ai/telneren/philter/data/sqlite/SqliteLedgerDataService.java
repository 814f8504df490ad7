/*
 * Stores ledger entries and per-document chain state in SQLite, supplying the storage hooks that
 * StoredLedgerDataService calls. Each (user, document) pair has one ledger_chains row, and its
 * state moves through conditional UPDATEs: OPEN to WRITING in beginWriting, back to OPEN in
 * endWriting, OPEN to COMPLETE in complete, and COMPLETE to PURGED in markPurged, while
 * markWriteFailed sets FAILED. The returned row counts tell the caller whether a transition took
 * place. Token and replacement values are sealed with EncryptionService on insert and opened again
 * on read. All writes go through database.write and all reads through database.read.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.data.services.EvidenceGuard;
import ai.telneren.philter.data.services.LegalHoldDataService;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredLedgerDataService;
import ai.telneren.philter.data.services.UnreadableLedgerEntryException;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.signing.SigningService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SqliteLedgerDataService extends StoredLedgerDataService {

    private final SqliteDatabase database;
    private final EncryptionService encryptionService;

    public SqliteLedgerDataService(final SqliteDatabase database,
                                   final EncryptionService encryptionService,
                                   final AuditEventPublisher auditEventPublisher,
                                   final LegalHoldDataService legalHoldDataService,
                                   final SigningService signingService,
                                   final EvidenceGuard evidenceGuard) {

        super(auditEventPublisher, legalHoldDataService, signingService, evidenceGuard);

        this.database = database;
        this.encryptionService = encryptionService;

    }

    /**
     * Copies every column that is stored unencrypted and leaves token and replacement unset, so it
     * can still build an entry when the secrets cannot be opened.
     */
    private static LedgerEntity readClear(final Sql.Row row) throws SQLException {

        final LedgerEntity entry = new LedgerEntity();

        entry.setId(row.string("id"));
        entry.setUserId(row.string("user_id"));
        entry.setDocumentId(row.string("document_id"));
        entry.setStartPosition(row.longValue("start_position"));
        entry.setChainPosition(row.longValue("chain_position"));
        entry.setDocumentHash(row.string("document_hash"));
        entry.setPreviousHash(row.string("previous_hash"));
        entry.setHash(row.string("hash"));
        entry.setTimestamp(row.date("timestamp"));
        entry.setFilename(row.string("filename"));
        entry.setType(row.string("type"));
        entry.setPolicyName(row.string("policy_name"));
        entry.setPolicyVersion(row.intValue("policy_version"));
        entry.setPolicyContentHash(row.string("policy_content_hash"));
        entry.setEffectiveHash(row.string("effective_hash"));
        entry.setSignature(row.string("signature"));
        entry.setSigningKeyId(row.string("signing_key_id"));

        return entry;

    }

    /**
     * Decrypts token and replacement, each with its own stored encrypted key. The encrypted keys
     * are also kept on the entity exactly as stored.
     */
    private LedgerEntity read(final Sql.Row row) throws SQLException {

        final LedgerEntity entry = readClear(row);

        entry.setToken(SecretFields.open(encryptionService, row.string("token"), row.string("token_encrypted_key")));
        entry.setTokenEncryptedKey(row.string("token_encrypted_key"));
        entry.setReplacement(SecretFields.open(encryptionService, row.string("replacement"), row.string("replacement_encrypted_key")));
        entry.setReplacementEncryptedKey(row.string("replacement_encrypted_key"));

        return entry;

    }

    /**
     * Used for listings so that one entry whose secrets cannot be opened does not fail a whole
     * page. Any RuntimeException from read yields an entry with only the clear columns, marked
     * unreadable with that exception.
     */
    private LedgerEntity readOrUnreadable(final Sql.Row row) throws SQLException {

        try {
            return read(row);
        } catch (final RuntimeException unreadable) {

            final LedgerEntity entry = readClear(row);

            entry.markUnreadable(unreadable);

            return entry;

        }

    }

    /**
     * Enum names are stored in lower case, so ChainState.WRITING is stored as "writing";
     * chainState reverses this with toUpperCase.
     */
    private static String stored(final StoredLedgerDataService.ChainState state) {
        return state.name().toLowerCase(Locale.ROOT);
    }

    @Override
    protected boolean beginWriting(final String userId, final String documentId) {

        return database.write(connection -> {

            // Creates the chain row as OPEN the first time this pair is written. ON CONFLICT DO
            // NOTHING leaves an existing row and its state untouched.
            Sql.update(connection,
                    "INSERT INTO ledger_chains (user_id, document_id, state) VALUES (?, ?, ?) ON CONFLICT (user_id, document_id) DO NOTHING",
                    userId, documentId, stored(ChainState.OPEN));

            // Matches only while the state is OPEN, so it returns 1 when it moved the chain to
            // WRITING. It returns 0 when the chain is WRITING, COMPLETE, FAILED or PURGED, which
            // makes beginWriting false.
            return Sql.update(connection,
                    "UPDATE ledger_chains SET state = ? WHERE user_id = ? AND document_id = ? AND state = ?",
                    stored(ChainState.WRITING), userId, documentId, stored(ChainState.OPEN));

        }) == 1;

    }

    @Override
    protected void endWriting(final String userId, final String documentId, final Date entryTimestamp) {

        // With no entry timestamp, only the state is reset to OPEN. Otherwise latest_entry_at
        // becomes the larger of its stored value (0 when null) and this timestamp in milliseconds,
        // so it never moves backwards: with 2000 stored and a timestamp of 1500, it stays 2000.
        database.write(connection -> entryTimestamp == null

                ? Sql.update(connection,
                "UPDATE ledger_chains SET state = ? WHERE user_id = ? AND document_id = ?",
                stored(ChainState.OPEN), userId, documentId)

                : Sql.update(connection,
                "UPDATE ledger_chains SET state = ?, latest_entry_at = max(ifnull(latest_entry_at, 0), ?) WHERE user_id = ? AND document_id = ?",
                stored(ChainState.OPEN), entryTimestamp.getTime(), userId, documentId));

    }

    @Override
    protected void markWriteFailed(final String userId, final String documentId) {

        // No state condition here, so any chain row for the pair becomes FAILED whatever its
        // current state; if no row exists, none is created.
        database.write(connection -> Sql.update(connection,
                "UPDATE ledger_chains SET state = ? WHERE user_id = ? AND document_id = ?",
                stored(ChainState.FAILED), userId, documentId));

    }

    @Override
    protected void insertEntry(final LedgerEntity entry) {

        // Each secret is sealed separately, giving a ciphertext and an encrypted key that are
        // stored in paired columns.
        final SecretFields.Sealed token = SecretFields.seal(encryptionService, entry.getToken(), entry.getUserId());
        final SecretFields.Sealed replacement = SecretFields.seal(encryptionService, entry.getReplacement(), entry.getUserId());

        // Each insert gets a fresh id from RecordIds instead of the entity's own id. The 21
        // columns and 21 arguments must stay in the same order.
        database.write(connection -> Sql.update(connection,
                "INSERT INTO ledger (id, user_id, document_id, token, token_encrypted_key, replacement, replacement_encrypted_key, start_position, document_hash, previous_hash, hash, timestamp, filename, type, policy_name, policy_version, policy_content_hash, effective_hash, signature, signing_key_id, chain_position) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                RecordIds.newId(), entry.getUserId(), entry.getDocumentId(), token.ciphertext(), token.key(),
                replacement.ciphertext(), replacement.key(), entry.getStartPosition(), entry.getDocumentHash(), entry.getPreviousHash(),
                entry.getHash(), entry.getTimestamp(), entry.getFilename(), entry.getType(), entry.getPolicyName(), entry.getPolicyVersion(),
                entry.getPolicyContentHash(), entry.getEffectiveHash(), entry.getSignature(), entry.getSigningKeyId(), entry.getChainPosition()));

    }

    @Override
    protected boolean complete(final String userId, final String documentId, final Date now) {

        // Only an OPEN chain can complete, so a chain still WRITING or already COMPLETE returns
        // false.
        return database.write(connection -> Sql.update(connection,
                "UPDATE ledger_chains SET state = ?, completed_at = ? WHERE user_id = ? AND document_id = ? AND state = ?",
                stored(ChainState.COMPLETE), now, userId, documentId, stored(ChainState.OPEN))) == 1;

    }

    @Override
    protected ChainState chainState(final String userId, final String documentId) {

        final String state = database.read(connection -> Sql.first(connection,
                "SELECT state FROM ledger_chains WHERE user_id = ? AND document_id = ?",
                row -> row.string("state"), userId, documentId));

        // Returns null when no chain row exists. A stored state that matches no enum name makes
        // valueOf throw IllegalArgumentException.
        return state == null ? null : ChainState.valueOf(state.toUpperCase(Locale.ROOT));

    }

    @Override
    protected boolean markPurged(final String userId, final String documentId) {

        // PURGED is also accepted as a source state, so repeating a purge still returns true. An
        // OPEN, WRITING or FAILED chain is left as it is and returns false.
        return database.write(connection -> Sql.update(connection,
                "UPDATE ledger_chains SET state = ? WHERE user_id = ? AND document_id = ? AND state IN (?, ?)",
                stored(ChainState.PURGED), userId, documentId, stored(ChainState.COMPLETE), stored(ChainState.PURGED))) == 1;

    }

    @Override
    protected long deleteEntries(final String userId, final String documentId) {

        // Deletes only ledger rows and returns how many were removed. The ledger_chains row is
        // kept, so its state still records the chain.
        return database.write(connection ->

                (long) Sql.update(connection, "DELETE FROM ledger WHERE user_id = ? AND document_id = ?", userId, documentId));

    }

    /**
     * In SQL a comparison with NULL is not true, so a chain whose completed_at or latest_entry_at
     * was never set is not returned.
     */
    @Override
    protected List<String> findCompletedBefore(final String userId, final Date cutoff) {

        /*
         * Checked against latest_entry_at as well as completed_at.
         */
        return database.read(connection -> Sql.query(connection,
                "SELECT document_id FROM ledger_chains WHERE user_id = ? AND state = ? AND completed_at < ? AND latest_entry_at < ?",
                row -> row.string("document_id"), userId, stored(ChainState.COMPLETE), cutoff, cutoff));

    }
    @Override
    protected Listings.Page<LedgerEntity> findChainHeads(final String userId, final String q, final Listings.Sort sort,
                                                         final int offset, final int limit) {

        // Values must be added in the same order as the placeholders in the final WHERE: owner
        // first, then the genesis hash, then the search values.
        final List<Object> params = new ArrayList<>();

        String owner = null;

        // With a null userId there is no owner filter, and chains of every user are listed.
        if (userId != null) {
            owner = "user_id = ?";
            params.add(userId);
        }

        // The first entry of a chain has this as its previous hash.
        params.add(GENESIS);

        String search = null;

        if (q != null) {

            final List<Object> searchParams = new ArrayList<>();

            // Both contains calls append their values to searchParams in order, document_id first,
            // which matches the order of the text joined by OR.
            search = Sql.contains("document_id", q, searchParams) + " OR " + Sql.contains("filename", q, searchParams);

            params.addAll(searchParams);

        }

        // Keeping only rows whose previous hash is the genesis value gives one row per chain, its
        // first entry, which stands for the chain in the page.
        final String where = Sql.where(owner, "previous_hash = ?", search);

        return database.read(connection -> Sql.page(connection, "ledger", where, params, sort, offset, limit, this::readOrUnreadable));

    }

    @Override
    public boolean chainExists(final String userId, final String documentId) {

        // Counts ledger rows, not chain rows, so a chain whose entries were deleted by a purge
        // returns false.
        return (database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM ledger WHERE user_id = ? AND document_id = ?", userId, documentId)) > 0);

    }

    @Override
    public List<LedgerEntity> getChain(final String userId, final String documentId) {

        // Entries come back ordered by chain_position. Unlike the listing, one entry that cannot
        // be decrypted fails the whole read with UnreadableLedgerEntryException naming the
        // document. The result is an unmodifiable list.
        return Collections.unmodifiableList(database.read(connection -> Sql.query(connection,
                "SELECT * FROM ledger WHERE user_id = ? AND document_id = ? ORDER BY chain_position ASC",

                row -> {

                    try {
                        return read(row);
                    } catch (final RuntimeException ex) {
                        throw new UnreadableLedgerEntryException(documentId, ex);
                    }

                },

                userId, documentId)));

    }

    @Override
    public LedgerEntity getLatestTransaction(final String userId, final String documentId) {

        // The highest chain_position is taken as the latest entry. A decryption failure here is
        // passed on from read without wrapping.
        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM ledger WHERE user_id = ? AND document_id = ? ORDER BY chain_position DESC LIMIT 1",
                this::read, userId, documentId));

    }

}
