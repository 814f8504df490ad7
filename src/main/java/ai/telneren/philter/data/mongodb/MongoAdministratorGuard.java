/*
 * Makes changes to the administrators run one at a time across processes, using a lease held in
 * one document of the administrator_change_guard collection. execute takes the lease by writing a
 * random token and an expiry 30 seconds ahead, runs the work, then clears both fields. It clears
 * them only if its own token is still there, so a lease taken over after expiry is not released by
 * the old holder. Reads go to the primary and writes wait for a majority. If the lease cannot be
 * taken within the wait, which is 10 seconds by default, an AdministratorChangeInProgressException
 * reports the seconds left on the current lease.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.services.AdministratorChangeInProgressException;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;

import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;

import org.bson.Document;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.setOnInsert;
import static com.mongodb.client.model.Updates.unset;

final class MongoAdministratorGuard {

    /**
     * acquire accepts an expired lease, so work that runs longer than this can have the lease
     * taken by another caller.
     */
    private static final Duration LEASE = Duration.ofSeconds(30);
    private static final Duration WAIT = Duration.ofSeconds(10);
    private static final String ID = "administrators";

    private final MongoCollection<Document> guards;
    private final Duration wait;

    MongoAdministratorGuard(final MongoClient client) {
        this(client, WAIT);
    }

    MongoAdministratorGuard(final MongoClient client, final Duration wait) {
        this.wait = wait;
        this.guards = client.getDatabase("philter")
                .getCollection("administrator_change_guard")
                .withReadPreference(ReadPreference.primary())
                .withWriteConcern(WriteConcern.MAJORITY);
    }

    <T> T execute(final Supplier<T> work) {
        final var token = acquire();
        try {
            return work.get();
        } finally {
            // Runs whether the work returns or throws; the token match means nothing is cleared if
            // the lease has already passed to another holder.
            guards.updateOne(and(eq("_id", ID), eq("token", token)), combine(unset("token"), unset("expires_at")));
        }
    }

    private String acquire() {
        // Creates the guard document if it is missing, so the conditional update below has a
        // document to match; setOnInsert leaves an existing document unchanged.
        guards.updateOne(eq("_id", ID), setOnInsert("created_at", new Date()), new UpdateOptions().upsert(true));
        final var token = UUID.randomUUID().toString();
        final var giveUp = System.currentTimeMillis() + wait.toMillis();
        while (true) {
            final var now = new Date();
            // A single atomic conditional update: it changes the document only when no token is
            // held or the held lease has expired, and a modified count of 1 means this call now
            // holds the lease.
            final var acquired = guards.updateOne(
                    and(eq("_id", ID), or(exists("token", false), lt("expires_at", now))),
                    combine(set("token", token), set("expires_at", new Date(now.getTime() + LEASE.toMillis())))
            ).getModifiedCount() == 1;
            if (acquired) {
                return token;
            }
            // The deadline is checked only after an attempt, so even a zero wait makes one try.
            if (System.currentTimeMillis() > giveUp) {
                throw new AdministratorChangeInProgressException(secondsLeftOnLease());
            }
            try {
                Thread.sleep(20);
            } catch (final InterruptedException ex) {
                // Restores the interrupt flag before turning the interruption into an unchecked
                // exception.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting to change the administrators.", ex);
            }
        }
    }

    private long secondsLeftOnLease() {
        final var guard = guards.find(eq("_id", ID)).first();
        final var expiresAt = guard == null ? null : guard.getDate("expires_at");
        final var millis = expiresAt == null ? 0 : expiresAt.getTime() - System.currentTimeMillis();
        // Rounds up to whole seconds with a floor of 1: 1500 ms gives (1500 + 999) / 1000 = 2, and
        // an expired or missing lease gives 1.
        return Math.max(1, (millis + 999) / 1000);
    }

}
