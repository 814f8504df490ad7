package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.model.AuditLogEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Clears the storage guards left held when Philter last stopped, and reports each one in the log and the audit log.
public final class SqliteGuardRecovery {

    private static final Logger LOGGER = LogManager.getLogger(SqliteGuardRecovery.class);

    private SqliteGuardRecovery() {
    }

    /// A guard that was found held.
    ///
    /// @param guard   `queue_admission` or `evidence`.
    /// @param owner   whose evidence it guarded; `null` for `queue_admission`.
    /// @param operation what it was held for; `null` for `queue_admission`.
    /// @param startedAt when it was taken, or `null` when that is not known.
    public record Recovered(String guard, String owner, String operation, Date startedAt) {
    }

    /// Frees every held guard and reports which were held.
    ///
    /// @param database       guard store
    /// @param auditEventPublisher where each cleared guard is recorded.
    /// @return the guards that were held, with when each was taken when that is known.
    public static List<Recovered> recover(final SqliteDatabase database, final AuditEventPublisher auditEventPublisher) {
        // Read and clear in one transaction, so no guard is cleared without being reported.
        final List<Recovered> recovered = database.write(connection -> {
            final List<Recovered> held = new ArrayList<>();
            // Queue admission guards carry no owner or operation, so only their start time is
            // kept.
            held.addAll(Sql.query(connection, "SELECT started_at FROM queue_admission WHERE token IS NOT NULL",
                    row -> new Recovered("queue_admission", null, null, row.date("started_at"))));
            held.addAll(Sql.query(connection,
                    "SELECT owner, operation, started_at FROM evidence_guards WHERE token IS NOT NULL",
                    row -> new Recovered("evidence", row.string("owner"), row.string("operation"), row.date("started_at"))));
            Sql.update(connection, "UPDATE queue_admission SET token = NULL, started_at = NULL WHERE token IS NOT NULL");
            Sql.update(connection, "UPDATE evidence_guards SET token = NULL, operation = NULL, started_at = NULL WHERE token IS NOT NULL");
            return held;
        });
        // Every cleared guard is reported on its own.
        for (final Recovered guard : recovered) {
            final String details = "guard: " + guard.guard()
                    + (guard.owner() == null ? "" : ", owner: " + guard.owner())
                    + (guard.operation() == null ? "" : ", operation: " + guard.operation())
                    + ", held since: " + (guard.startedAt() == null ? "unknown" : guard.startedAt().toInstant())
                    + ", reason: left held by a Philter that stopped";
            LOGGER.warn("Cleared a storage guard left held by a Philter that stopped ({}). Check that the operation it guarded finished as expected.", details);
            auditEventPublisher.auditEvent("startup", AuditLogEvent.STORAGE_GUARD_RECOVERED, guard.owner(), null, "system", details);
        }
        return recovered;
    }

}
