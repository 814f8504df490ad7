/*
 * Implements a per-owner lock kept as one MongoDB document per user, keyed by the user's ObjectId.
 * acquire first ensures that document exists, then claims it with a conditional update that
 * matches only while no token is set, and returns a random UUID token, or null when the lock is
 * already held. release clears the token fields only when the caller presents that same token, so
 * callers must keep the value acquire returned.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.services.EvidenceGuard;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;

import java.util.Date;
import java.util.UUID;

import org.bson.Document;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.setOnInsert;
import static com.mongodb.client.model.Updates.unset;

/**
 * A MongoDB document lock per owner; acquisition is a single atomic update that
 * succeeds only when no token is held. The guard collection reads from the
 * primary and writes with majority write concern.
 */
public final class MongoEvidenceGuard implements EvidenceGuard {

    private final MongoCollection<Document> guards;

    public MongoEvidenceGuard(final MongoClient client) {

        this.guards = client.getDatabase("philter")
                .getCollection("evidence_operation_guards")
                .withReadPreference(ReadPreference.primary())
                .withWriteConcern(WriteConcern.MAJORITY);

    }

    @Override
    public String acquire(final String userId, final String operation) {

        // Separate upsert that sets only created_at on insert, so the owner's document exists
        // before the claim; putting upsert on the conditional update below would try to insert a
        // duplicate _id whenever the lock is held.
        guards.updateOne(eq("_id", MongoIds.objectId(userId)),
                setOnInsert("created_at", new Date()),
                new UpdateOptions().upsert(true));

        final String token = UUID.randomUUID().toString();
        // Filter and update apply atomically to one document, so among concurrent callers only one
        // finds the token missing and sees a modified count of 1.
        final boolean acquired = guards.updateOne(
                and(eq("_id", MongoIds.objectId(userId)), exists("token", false)),
                combine(set("token", token),
                        set("operation", operation),
                        set("started_at", new Date()))).getModifiedCount() == 1;

        return acquired ? token : null;

    }

    @Override
    public boolean release(final String userId, final String token) {

        // Matching on the token means a wrong or stale token leaves the lock held and returns
        // false.
        return guards.updateOne(
                and(eq("_id", MongoIds.objectId(userId)), eq("token", token)),
                combine(unset("token"), unset("operation"), unset("started_at"))).getModifiedCount() == 1;

    }

}
