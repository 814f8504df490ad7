/*
 * Keeps webhook deliveries in a SQLite table and hands them to a deliverer one at a time through a
 * claim-and-finish cycle. claim runs everything in one database write: it prunes old completed
 * rows, fails rows whose claim lapsed after the final attempt, picks the next due row, and stamps
 * it with a claim token and expiry. markDelivered and endAttempt then change the row only while it
 * is still PROCESSING under that same token with an unexpired claim, and report whether exactly
 * one row changed. Secrets are sealed with the encryption service on insert and opened only when a
 * row is read with secrets.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.entities.WebhookDeliveryEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredWebhookDeliveryDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * SQLite-backed {@link StoredWebhookDeliveryDataService}. A claim is selected
 * and taken under the database write lock, and its token-guarded terminal
 * updates can only ever apply to the claim that is still live.
 */
public class SqliteWebhookDeliveryDataService
        extends StoredWebhookDeliveryDataService implements SqliteRetention.Expiring {

    /**
     * Condition for a claim that is still live: the row is PROCESSING, carries the caller's token,
     * and its claim expiry is later than the given time.
     */
    private static final String LIVE_CLAIM = "id = ? AND status = 'PROCESSING' AND claim_token = ? AND claim_expires_at > ?";

    private final SqliteDatabase database;
    private final EncryptionService encryptionService;

    public SqliteWebhookDeliveryDataService(final SqliteDatabase database,
                                            final EncryptionService encryptionService) {
        this.database = database;
        this.encryptionService = encryptionService;
    }

    /**
     * Maps one result row to an entity; when withSecrets is false the secret, payload and claim
     * token are left unset and the secret is never decrypted.
     */
    private WebhookDeliveryEntity read(final Sql.Row row, final boolean withSecrets) throws SQLException {
        final WebhookDeliveryEntity delivery = new WebhookDeliveryEntity();

        delivery.setId(row.string("id"));
        delivery.setUserId(row.string("user_id"));
        delivery.setDocumentId(row.string("document_id"));
        delivery.setEventType(row.string("event_type"));
        delivery.setStatus(row.string("status"));
        delivery.setUrl(row.string("url"));

        // Only the deliverer needs the secret and payload. Listing rows to
        // report status does not pull the signing key along.
        if (withSecrets) {
            delivery.setSecret(SecretFields.open(encryptionService, row.string("secret"),
                    row.string("secret_encrypted_key")));
            delivery.setPayload(row.string("payload"));
            delivery.setClaimToken(row.string("claim_token"));
        }

        delivery.setAttempts(row.intValue("attempts"));
        delivery.setClaimExpiresAt(row.date("claim_expires_at"));
        delivery.setLastError(row.string("last_error"));
        delivery.setNextAttemptAt(row.date("next_attempt_at"));
        delivery.setCreatedAt(row.date("created_at"));
        delivery.setUpdatedAt(row.date("updated_at"));
        delivery.setDeliveredAt(row.date("delivered_at"));
        delivery.setCompletedAt(row.date("completed_at"));

        return delivery;
    }

    @Override
    public void removeExpired() {
        // Uses the current wall-clock time as the prune reference, under the write lock.
        database.write(connection -> prune(connection, new Date()));
    }

    /**
     * Returns the deleted row count; the cutoff is now minus the retention period, e.g. retention
     * 3600 seconds at 12:00 removes rows completed at or before 11:00, and rows with a NULL
     * completed_at never match the comparison.
     */
    private static int prune(final Connection connection, final Date now) throws SQLException {
        // Only completed rows expire; pending and in-flight deliveries are kept.
        return Sql.update(connection,
                "DELETE FROM webhook_deliveries WHERE completed_at <= ?",
                new Date(now.getTime() - (retentionSeconds() * 1_000L)));
    }

    /**
     * Returns the claimed row with its secrets, or null when nothing is due; because attempts is
     * raised at claim time, a row that reached MAX_ATTEMPTS is never selected again and only the
     * FAILED sweep can finish it.
     */
    @Override
    protected WebhookDeliveryEntity claim(final Date now, final String claimToken, final Date claimExpiresAt) {
        return database.write(connection -> {
            prune(connection, now);

            // A prior claim holder that exhausted its attempts loses the race
            // silently (its token guard matches nothing). The row must still
            // converge to FAILED, not sit PROCESSING until it expires again.
            Sql.update(connection,
                    "UPDATE webhook_deliveries"
                    + " SET status = ?, last_error = ?, updated_at = ?, completed_at = ?,"
                    + " next_attempt_at = NULL, claim_token = NULL, claim_expires_at = NULL"
                    + " WHERE status = ? AND claim_expires_at <= ? AND attempts >= ?",
                    "FAILED", "Delivery claim expired after the final attempt.",
                    now, now, "PROCESSING", now, MAX_ATTEMPTS);

            // The select and the update run under the same write lock, so two
            // competing dispatchers can never claim the same row.
            final String id = Sql.first(connection,
                    "SELECT id FROM webhook_deliveries"
                    + " WHERE attempts < ? AND ((status = ? AND next_attempt_at <= ?) OR (status = ? AND claim_expires_at <= ?))"
                    + " ORDER BY next_attempt_at ASC, seq ASC LIMIT 1",
                    row -> row.string("id"),
                    MAX_ATTEMPTS,
                    "PENDING", now, "PROCESSING", now);
            // Nothing is due, but the prune and the FAILED sweep have already run in this write.
            if (id == null) {
                return null;
            }

            // Raising attempts here rather than when the attempt ends means a holder that dies
            // mid-delivery still uses up an attempt; e.g. a row at 2 becomes 3, and with
            // MAX_ATTEMPTS of 3 a later lapse of this claim is swept to FAILED.
            Sql.update(connection,
                    "UPDATE webhook_deliveries"
                            + " SET status = ?, claim_token = ?, claim_expires_at = ?, updated_at = ?, attempts = attempts + 1"
                            + " WHERE id = ?",
                    "PROCESSING", claimToken, claimExpiresAt, now, id);

            // Re-reads the row so the returned entity carries the new token, expiry and attempt
            // count rather than the values seen by the select.
            return Sql.first(connection, "SELECT * FROM webhook_deliveries WHERE id = ?",
                    row -> read(row, true), id);
        });
    }

    /**
     * Returns false when the claim was lost, expired or already finished; the strict greater-than
     * treats a claim expiring exactly now as expired, matching the less-or-equal in claim's
     * selection so a row cannot be both reclaimable and still finishable.
     */
    @Override
    protected boolean markDelivered(final String id, final String claimToken, final Date now) {
        return database.write(connection -> Sql.update(connection,
                "UPDATE webhook_deliveries"
                + " SET status = ?, delivered_at = ?, completed_at = ?, updated_at = ?,"
                + " next_attempt_at = NULL, claim_token = NULL, claim_expires_at = NULL"
                + " WHERE id = ? AND status = 'PROCESSING' AND claim_token = ? AND claim_expires_at > ?",
                "DELIVERED", now, now, now, id, claimToken, now)) == 1;
    }

    /**
     * A null nextAttemptAt means no retry: the row becomes FAILED with completed_at set; otherwise
     * it returns to PENDING, due at nextAttemptAt. currentAttempts must equal the count written at
     * claim, which is already incremented, or nothing is updated.
     */
    @Override
    protected boolean endAttempt(final String id, final String claimToken, final int currentAttempts,
                                 final Date nextAttemptAt, final String errorMessage, final Date now) {
        final boolean exhausted = nextAttemptAt == null;

        return database.write(connection -> Sql.update(connection,
                "UPDATE webhook_deliveries"
                + " SET status = ?, last_error = ?, updated_at = ?, next_attempt_at = ?,"
                + " completed_at = ?, claim_token = NULL, claim_expires_at = NULL"
                + " WHERE id = ? AND status = 'PROCESSING' AND claim_token = ? AND claim_expires_at > ?"
                + " AND attempts = ?",
                exhausted ? "FAILED" : "PENDING", errorMessage, now, nextAttemptAt,
                exhausted ? now : null, id, claimToken, now, currentAttempts)) == 1;
    }

    /**
     * The secret is sealed against the user id; when sealing yields null, both the ciphertext and
     * key columns are stored as NULL.
     */
    @Override
    protected void insert(final WebhookDeliveryEntity delivery) {
        final SecretFields.Sealed secret = SecretFields.seal(encryptionService, delivery.getSecret(), delivery.getUserId());

        database.write(connection -> Sql.update(connection,
                "INSERT INTO webhook_deliveries (id, user_id, document_id, event_type, status, url,"
                + " secret, secret_encrypted_key, payload, attempts, claim_token, claim_expires_at,"
                + " last_error, next_attempt_at, created_at, updated_at, delivered_at, completed_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                delivery.getId(), delivery.getUserId(), delivery.getDocumentId(), delivery.getEventType(),
                delivery.getStatus(), delivery.getUrl(),
                secret == null ? null : secret.ciphertext(), secret == null ? null : secret.key(),
                delivery.getPayload(), delivery.getAttempts(), delivery.getClaimToken(),
                delivery.getClaimExpiresAt(), delivery.getLastError(), delivery.getNextAttemptAt(),
                delivery.getCreatedAt(), delivery.getUpdatedAt(), delivery.getDeliveredAt(),
                delivery.getCompletedAt()));
    }

    /**
     * True when at least one row has the id.
     */
    @Override
    protected boolean exists(final String id) {
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM webhook_deliveries WHERE id = ?", id) > 0);
    }

    @Override
    public List<WebhookDeliveryEntity> findByUserId(final String userId, final int offset, final int limit,
                                                    final boolean descending) {
        // The same direction is applied to created_at and seq, so rows created at the same instant
        // keep a stable order within and across pages; only one of two fixed strings is ever
        // concatenated into the SQL.
        final String direction = descending ? " DESC" : " ASC";

        // Listing reads rows without secrets, so payloads and signing keys never leave this query.
        return database.read(connection -> Sql.query(connection,
                "SELECT * FROM webhook_deliveries WHERE user_id = ?"
                + " ORDER BY created_at" + direction + ", seq" + direction + " LIMIT ? OFFSET ?",
                row -> read(row, false), userId, limit, offset));
    }

    /**
     * Counts every delivery for the user regardless of status, giving the total behind
     * findByUserId's pages.
     */
    @Override
    public long countByUserId(final String userId) {
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM webhook_deliveries WHERE user_id = ?", userId));
    }

}
