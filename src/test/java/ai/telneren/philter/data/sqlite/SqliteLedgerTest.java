/*
 * Builds a three-entry ledger chain for one document on a real SQLite file, then edits stored
 * columns directly with SQL to show that validation notices each change. The ledger service gets a
 * SigningService backed by the SQLite signing-key store and shares one LocalEncryptionService with
 * it, so tokens are sealed and entries signed with the stored key. The row and set helpers read
 * and write the ledger table by document_id and chain_position, bypassing the service. Every
 * tamper is undone before the next one, so each check starts from a valid chain.
 */
package ai.telneren.philter.data.sqlite;

import static org.assertj.core.api.Assertions.assertThat;

import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.data.services.LedgerDataService;
import ai.telneren.philter.services.encryption.LocalEncryptionService;
import ai.telneren.philter.services.signing.SigningService;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ledger chain written over a real SQLite file, signed with the stored signing key, validates;
 * any stored field changed behind the service's back makes it fail.
 */
class SqliteLedgerTest {

    private static final String USER = "65f000000000000000000001";
    private static final String DOC = "doc-1";

    @TempDir
    static Path dir;

    private static SqliteInstanceLock lock;
    private static SqliteDatabase db;
    private static LedgerDataService ledger;

    @BeforeAll
    static void open() {
        // Built the way SqliteConnectionConfiguration, SqliteStorageConfiguration and
        // ServicesConfiguration build them.
        final SqliteConnectionConfiguration connection = new SqliteConnectionConfiguration(dir.resolve("philter.db").toString());
        lock = connection.sqliteInstanceLock();
        db = connection.sqliteDatabase(lock);
        connection.schemaVersion(db);
        final SqliteStorageConfiguration storage = new SqliteStorageConfiguration(db);
        final LocalEncryptionService encryption = new LocalEncryptionService();
        // Signing keys are kept in the same database, sealed with the same encryption service the
        // ledger uses for tokens.
        final SigningService signing = new SigningService(storage.signingKeyDataService(encryption), null);
        ledger = storage.ledgerService(signing, encryption);
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
        lock.close();
    }

    @Test
    void storedChainValidatesAndAnyChangedFieldBreaksIt() throws Exception {

        // Creates chain position 0, whose token reads back as an empty string in getChain.
        ledger.initializeLedger(USER, DOC, "dochash", "a.txt", "default", 3, "policyhash", "effective-1");
        LedgerEntity head = ledger.getLatestTransaction(USER, DOC);
        // Each new entry links to the current head's hash, and the head is re-read after each add,
        // so positions 1 and 2 chain onto 0 and 1.
        for (int i = 0; i < 2; i++) {
            final LedgerEntity entry = new LedgerEntity(USER, DOC, "token-" + i, "{{REDACTED-" + i + "}}", 10L * i,
                    "dochash", head.getHash(), "a.txt", "person", "default", 3, "policyhash");
            ledger.addTransaction(entry);
            head = ledger.getLatestTransaction(USER, DOC);
        }
        ledger.completeChain(USER, DOC);

        final LedgerDataService.ChainValidation fresh = ledger.validateChain(USER, DOC);
        assertThat(fresh.valid()).isTrue();
        // All three entries, the initial one included, carry a signature.
        assertThat(fresh.signedEntries()).isEqualTo(3);
        assertThat(ledger.getChain(USER, DOC)).extracting(LedgerEntity::getToken)
                .containsExactly("", "token-0", "token-1");

        // Each stored field covered by the hash or the signature, changed alone, fails validation;
        // put back, the chain validates again.
        tamper(0, "effective_hash", "effective-2");
        // At position 1 an effective_hash change fails too, so that column is covered beyond the
        // first entry as well.
        tamper(1, "effective_hash", "anything");
        for (final String column : new String[]{"user_id", "document_hash", "previous_hash", "hash", "filename", "type",
                "policy_name", "policy_content_hash", "signature", "signing_key_id"}) {
            tamper(1, column, "x");
        }
        // The numeric columns get values of their own type, so the UPDATE changes the value and
        // not only its storage type.
        tamper(1, "policy_version", 4);
        tamper(1, "start_position", 11);
        tamper(1, "timestamp", 1L);

        // A sealed token swapped for the (validly sealed) replacement of the same entry.
        final Object[] token = row(1, "token", "token_encrypted_key");
        final Object[] replacement = row(1, "replacement", "replacement_encrypted_key");
        set(1, "token = ?, token_encrypted_key = ?", replacement);
        assertThat(ledger.isChainValid(USER, DOC)).isFalse();
        set(1, "token = ?, token_encrypted_key = ?", token);
        assertThat(ledger.isChainValid(USER, DOC)).isTrue();

        // A token that no longer opens makes the chain unverifiable, never valid.
        set(1, "token_encrypted_key = ?", replacement[0]);
        assertThat(ledger.validateChain(USER, DOC)).isEqualTo(LedgerDataService.ChainValidation.unverifiable());
        set(1, "token_encrypted_key = ?", token[1]);
        assertThat(ledger.isChainValid(USER, DOC)).isTrue();

    }

    /** Changes one column of the entry at {@code position}, checks the chain fails, and puts it back. */
    private static void tamper(final int position, final String column, final Object value) {
        // Reads the stored value first so the column can be restored exactly and the next tamper
        // starts from a valid chain.
        final Object original = row(position, column)[0];
        set(position, column + " = ?", value);
        assertThat(ledger.isChainValid(USER, DOC)).as("chain valid after changing %s at %d", column, position).isFalse();
        set(position, column + " = ?", original);
        assertThat(ledger.isChainValid(USER, DOC)).as("chain valid after restoring %s", column).isTrue();
    }

    /**
     * Reads the named columns of one entry as stored; getObject keeps each value's stored type, so
     * it can be written back by set. Fails the test if no row exists at that position.
     */
    private static Object[] row(final int position, final String... columns) {
        return db.read(c -> {
            // Column names are spliced into the SQL, so only names from this test go in; the row
            // values are bound as parameters.
            try (PreparedStatement s = c.prepareStatement("SELECT " + String.join(", ", columns)
                    + " FROM ledger WHERE document_id = ? AND chain_position = ?")) {
                s.setString(1, DOC);
                s.setInt(2, position);
                try (ResultSet r = s.executeQuery()) {
                    assertThat(r.next()).isTrue();
                    final Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        // JDBC columns are numbered from 1, so value i comes from column i + 1.
                        values[i] = r.getObject(i + 1);
                    }
                    return values;
                }
            }
        });
    }

    private static void set(final int position, final String assignments, final Object... values) {
        // db.write returns what the callback returns, here the number of rows updated.
        final int changed = db.write(c -> {
            // The ledger's user_id may be the changed column, so the row is found by position.
            try (PreparedStatement s = c.prepareStatement("UPDATE ledger SET " + assignments
                    + " WHERE document_id = ? AND chain_position = ?")) {
                for (int i = 0; i < values.length; i++) {
                    s.setObject(i + 1, values[i]);
                }
                // The filter parameters follow the assigned values: with one value, document_id is
                // parameter 2 and chain_position parameter 3.
                s.setString(values.length + 1, DOC);
                s.setInt(values.length + 2, position);
                return s.executeUpdate();
            }
        });
        // Exactly one row must change, so a wrong position or a filter that matched nothing fails
        // here instead of letting a tamper pass silently.
        assertThat(changed).isEqualTo(1);
    }

}
