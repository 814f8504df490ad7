/*
 * Writes four audit events to a fresh SQLite file through the publisher, then reads them back
 * through the audit log service's find and count. The database setup order matters: the instance
 * lock is taken first, the database is opened with it, and schemaVersion runs before the storage
 * configuration hands out the publisher and the log. Both services share the one SqliteDatabase,
 * so what the publisher writes is what find and count see. The single test depends on the exact
 * four events it writes, so its assertions change if events are added.
 */
package ai.telneren.philter.data.sqlite;

import static org.assertj.core.api.Assertions.assertThat;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.audit.AuditLogService;
import ai.telneren.philter.model.AuditLogEvent;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Audit events written through the SQLite publisher read back through the SQLite audit log.
 */
class SqliteAuditTest {

    private static final Date T0 = new Date(1_609_459_200_000L); // 2021-01-01

    @TempDir
    static Path dir;

    private static SqliteInstanceLock lock;
    private static SqliteDatabase db;
    private static AuditEventPublisher publisher;
    private static AuditLogService log;

    @BeforeAll
    static void open() {
        final SqliteConnectionConfiguration connection = new SqliteConnectionConfiguration(dir.resolve("philter.db").toString());
        lock = connection.sqliteInstanceLock();
        // The database is opened under the lock created just before, which is why close releases
        // them in the opposite order.
        db = connection.sqliteDatabase(lock);
        // Runs before any service is built, so the services start on a schema that has already
        // been set up.
        connection.schemaVersion(db);
        final SqliteStorageConfiguration storage = new SqliteStorageConfiguration(db);
        publisher = storage.auditEventPublisher();
        log = storage.auditLogService();
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
        lock.close();
    }

    @Test
    void eventsReadBackThroughFilters() {

        publisher.auditEvent("r1", AuditLogEvent.PII_COUNTS_RETRIEVED, "alice", "obj-1", "127.0.0.1", "owner: \"bob\"");
        publisher.auditEvent("r2", AuditLogEvent.PII_COUNTS_RETRIEVED, "bob", null, null, null);
        // The four-argument form carries no API key; the later filter on STORAGE_MIGRATED reads it
        // back with a null apiKeyId, "target" as associated object and "cli" as source.
        publisher.auditEvent("r3", AuditLogEvent.STORAGE_MIGRATED, "target", "cli");
        // Only this event has an explicit timestamp (T0); the others are stamped when written,
        // which is later, and the date-range counts below rely on that. The integer details value
        // comes back as the string "42".
        publisher.publishAuditEvent(Map.of("timestamp", T0, "event", "API_KEY_CREATED", "request_id", "r4",
                "api_key_id", "alice", "details", 42));

        // The true flag gives newest first: r1 (written now) precedes r4 (stamped T0), and r2 is
        // excluded because its API key is bob.
        final List<AuditLogService.AuditEvent> alice = log.find("alice", null, null, null, 0, 10, true);
        assertThat(alice).extracting(AuditLogService.AuditEvent::event).containsExactly("PII_COUNTS_RETRIEVED", "API_KEY_CREATED");
        assertThat(alice.get(0)).extracting(AuditLogService.AuditEvent::requestId, AuditLogService.AuditEvent::associatedObject,
                        AuditLogService.AuditEvent::clientIpAddress, AuditLogService.AuditEvent::source, AuditLogService.AuditEvent::details)
                .containsExactly("r1", "obj-1", "127.0.0.1", null, "owner: \"bob\"");
        assertThat(alice.get(1).timestamp()).isEqualTo(T0);
        assertThat(alice.get(1).details()).isEqualTo("42");

        assertThat(log.find("alice", "PII_COUNTS_RETRIEVED", null, null, 0, 10, true)).hasSize(1);
        // A blank event filter acts like no filter, so both of alice's events match.
        assertThat(log.find("alice", " ", null, null, 0, 10, true)).hasSize(2);
        assertThat(log.find(null, "STORAGE_MIGRATED", null, null, 0, 10, true).get(0))
                .extracting(AuditLogService.AuditEvent::apiKeyId, AuditLogService.AuditEvent::associatedObject, AuditLogService.AuditEvent::source)
                .containsExactly(null, "target", "cli");
        // With false the order is oldest first: r4 at T0, then r1, r2, r3; offset 1 with limit 1
        // picks r1.
        assertThat(log.find(null, null, T0, null, 1, 1, false)).extracting(AuditLogService.AuditEvent::requestId).containsExactly("r1");

        assertThat(log.count(null, "PII_COUNTS_RETRIEVED", null, null)).isEqualTo(2);
        // Only r2 has bob as its API key; the "bob" inside r1's details does not count.
        assertThat(log.count("bob", "PII_COUNTS_RETRIEVED", null, null)).isEqualTo(1);
        assertThat(log.count("nobody", null, null, null)).isZero();
        // [from, toExclusive): the start is in, the end is out.
        assertThat(log.count(null, null, T0, new Date(T0.getTime() + 1))).isEqualTo(1);
        assertThat(log.count(null, null, null, T0)).isZero();
        // Starting one millisecond after T0 leaves out r4 and keeps the three events stamped at
        // write time.
        assertThat(log.count(null, null, new Date(T0.getTime() + 1), null)).isEqualTo(3);
    }

}
