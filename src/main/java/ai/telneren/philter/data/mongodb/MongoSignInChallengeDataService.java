package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.services.StoredSignInChallengeDataService;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gt;
import static com.mongodb.client.model.Indexes.ascending;

/**
 * A MongoDB-backed sign-in challenge store. A wrong token hash simply matches nothing, and the
 * single {@code findOneAndDelete} matches an unexpired challenge and removes it in one step, so a
 * challenge cannot be redeemed twice. The {@code expires_at} index lets MongoDB delete lapsed
 * challenges on its own.
 */
public class MongoSignInChallengeDataService extends StoredSignInChallengeDataService {

    /**
     * Used only to report index creation failures without stopping startup.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MongoSignInChallengeDataService.class);

    private final MongoCollection<Document> collection;

    public MongoSignInChallengeDataService(final MongoClient mongoClient) {

        this.collection = mongoClient.getDatabase("philter").getCollection("sign_in_challenges");

        try {
            // An expiry of zero seconds tells MongoDB to delete each challenge as soon as its
            // expires_at time has passed.
            collection.createIndex(
                    ascending("expires_at"),
                    new IndexOptions()
                            .expireAfter(0L, TimeUnit.SECONDS));
            // Unique token hashes make a duplicate insert fail instead of leaving two challenges
            // that one token could redeem.
            collection.createIndex(ascending("token_hash"), new IndexOptions().unique(true));
        } catch (final Exception ex) {
            // A failed index creation must not stop the application starting.
            LOGGER.warn("Unable to create the sign-in challenge indexes: {}", ex.getMessage());
        }

    }

    @Override
    protected void insert(final String tokenHash, final String userId, final Date expiresAt) {

        // The user id must be a valid ObjectId hex string, since it is stored as an ObjectId.
        collection.insertOne(new Document()
                .append("token_hash", tokenHash)
                .append("user_id", MongoIds.objectId(userId))
                .append("expires_at", expiresAt));

    }

    @Override
    protected String remove(final String tokenHash, final Date now) {

        // The expiry test is still needed because the TTL deletion runs periodically and can leave
        // a lapsed challenge in place for a while.
        final Document challenge = collection.findOneAndDelete(and(
                eq("token_hash", tokenHash),
                gt("expires_at", now)));

        // Null covers a wrong token, an expired challenge and one already redeemed alike.
        return challenge == null ? null : MongoIds.hex(challenge.getObjectId("user_id"));

    }

}
