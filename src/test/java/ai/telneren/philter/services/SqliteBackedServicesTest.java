/*
 * Runs signing and PII-count recording against a migrated SQLite file, building each SQLite
 * service by hand as the production configuration does. The setup opens the database without an
 * instance lock, applies schemaVersion, and inserts an admin user whose id later serves as the
 * acting user for key regeneration and settings updates. The signing test shows signatures tied to
 * both hash and key id, and a second SigningService on the same file reusing the stored key. The
 * counting test shows PII counts recorded only while the diffuse-counts setting is on, one count
 * per type per document.
 */
package ai.telneren.philter.services;

import static org.assertj.core.api.Assertions.assertThat;

import ai.telneren.phileas.model.filtering.FilterType;
import ai.telneren.phileas.model.filtering.Span;
import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.data.services.PiiCountDataService;
import ai.telneren.philter.data.services.SigningKeyDataService;
import ai.telneren.philter.data.sqlite.SqliteAdminSettingsDataService;
import ai.telneren.philter.data.sqlite.SqliteAuditEventPublisher;
import ai.telneren.philter.data.sqlite.SqliteConnectionConfiguration;
import ai.telneren.philter.data.sqlite.SqliteDatabase;
import ai.telneren.philter.data.sqlite.SqlitePiiCountAggregatePublisher;
import ai.telneren.philter.data.sqlite.SqlitePiiCountDataService;
import ai.telneren.philter.data.sqlite.SqliteSigningKeyDataService;
import ai.telneren.philter.services.diffuse.PiiCountAggregatePublisher;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.encryption.LocalEncryptionService;
import ai.telneren.philter.services.signing.SigningService;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ledger signing and PII-count recording over a migrated SQLite file, wired as
 * ServicesConfiguration and SqliteStorageConfiguration wire them.
 */
class SqliteBackedServicesTest {

    private static final String ADMIN_ID = "64b7f0c2a1b2c3d4e5f60718";

    @TempDir
    static Path dir;

    private static SqliteDatabase database;
    private static EncryptionService encryption;

    @BeforeAll
    static void openDatabase() {
        final String path = dir.resolve("philter.db").toString();
        // Built directly from the path, with no instance lock, unlike the storage tests.
        database = new SqliteDatabase(path);
        new SqliteConnectionConfiguration(path).schemaVersion(database);
        encryption = new LocalEncryptionService();
        // The user row is written after the schema is applied; both tests pass ADMIN_ID as the
        // acting user.
        database.write(connection -> {
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO users (id, username, role, created_at) VALUES (?, 'admin', 'admin', ?)")) {
                insert.setString(1, ADMIN_ID);
                insert.setLong(2, System.currentTimeMillis());
                return insert.executeUpdate();
            }
        });
    }

    @AfterAll
    static void closeDatabase() {
        database.close();
    }

    @Test
    void signaturesVerifyOnlyForTheirHashAndKey() throws Exception {
        final SigningKeyDataService keys = new SqliteSigningKeyDataService(database, encryption,
                new SqliteAuditEventPublisher(database));
        final SigningService signing = new SigningService(keys, null);
        // The result carries the Base64 signature and the id of the key that made it.
        final SigningService.LedgerSignature signed = signing.signLedgerEntry("hash-1");

        assertThat(signing.verifyLedgerEntry("hash-1", signed.signature(), signed.keyId())).isTrue();
        assertThat(signing.verifyLedgerEntry("hash-2", signed.signature(), signed.keyId())).isFalse();
        assertThat(signing.verifyLedgerEntry("hash-1", signed.signature(), "unknown")).isFalse();
        // Input that is not Base64 yields false instead of an exception.
        assertThat(signing.verifyLedgerEntry("hash-1", "not base64 !!", signed.keyId())).isFalse();

        // A second instance on the same file uses the stored active key, opened from its sealed form.
        final SigningService restarted = new SigningService(new SqliteSigningKeyDataService(database, encryption,
                new SqliteAuditEventPublisher(database)), null);
        // Getting the same key id from a fresh instance shows the key was read back from storage,
        // not generated again.
        assertThat(restarted.signLedgerEntry("hash-1").keyId()).isEqualTo(signed.keyId());

        // After the key is regenerated, new entries use the new key and old ones still verify.
        final String newKeyId = keys.regenerate("request-1", ADMIN_ID, "api-key-1", null);
        final SigningService.LedgerSignature later = signing.signLedgerEntry("hash-3");
        assertThat(later.keyId()).isEqualTo(newKeyId).isNotEqualTo(signed.keyId());
        assertThat(restarted.verifyLedgerEntry("hash-1", signed.signature(), signed.keyId())).isTrue();
        assertThat(restarted.verifyLedgerEntry("hash-3", later.signature(), later.keyId())).isTrue();
        // A new signature checked against the old key id fails, so verification uses the key named
        // by the id.
        assertThat(restarted.verifyLedgerEntry("hash-3", later.signature(), signed.keyId())).isFalse();
    }

    @Test
    void documentsAreCountedOnlyWhileDiffuseCountsAreEnabled() {
        final AdminSettingsDataService settings = new SqliteAdminSettingsDataService(database, encryption,
                new SqliteAuditEventPublisher(database));
        final PiiCountAggregatePublisher publisher = new SqlitePiiCountAggregatePublisher(database, settings);
        final PiiCountDataService counts = new SqlitePiiCountDataService(database);
        final List<Span> document = List.of(new Span(FilterType.SSN), new Span(FilterType.SSN),
                new Span(FilterType.EMAIL_ADDRESS));

        // No settings stored yet: off.
        publisher.publish("user-1", "ctx", document);
        assertThat(counts.list(null, null, "user-1", null, 0, 10).total()).isZero();

        settings.update(diffuseCounts(true), ADMIN_ID, "api-key-1");
        publisher.publish("user-1", "ctx", document);
        publisher.publish("user-1", "ctx", List.of(new Span(FilterType.PERSON)));
        // An empty span list is not counted as a document: three ctx publishes while enabled give
        // totalDocuments 2.
        publisher.publish("user-1", "ctx", List.of());
        publisher.publish("user-1", "other", List.of(new Span(FilterType.PERSON)));

        settings.update(diffuseCounts(false), ADMIN_ID, "api-key-1");
        // Published after the setting is turned off, so it adds nothing to the totals checked
        // below.
        publisher.publish("user-1", "ctx", document);

        // Aggregates are keyed by UTC day, so the expected day is taken in UTC as well.
        final LocalDate today = LocalDate.now(ZoneOffset.UTC);
        final var page = counts.list(today, today, "user-1", "ctx", 0, 10);
        assertThat(page.total()).isEqualTo(1);
        final PiiCountDataService.Aggregate day = page.items().get(0);
        assertThat(day.day()).isEqualTo(today);
        assertThat(day.totalDocuments()).isEqualTo(2);
        // Counts are per document, not per span: the two SSN spans in one document add 1. Type
        // names are stored in lower-case hyphenated form.
        assertThat(day.counts()).isEqualTo(Map.of("email-address", 1L, "person", 1L, "ssn", 1L));
        // A null context covers both contexts, giving two aggregates for the day: ctx and other.
        assertThat(counts.list(today, today, "user-1", null, 0, 10).total()).isEqualTo(2);
    }

    private static AdminSettingsDataService.Update diffuseCounts(final boolean enabled) {
        // Only the diffuse-counts flag, the first field, is given; every other field is null.
        return new AdminSettingsDataService.Update(enabled, null, null, null, null, null, null, null, null, null);
    }

}
