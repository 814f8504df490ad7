/*
 * Supplies the MongoDB migration list, which is empty whatever client is passed in.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.schema.Migration;

import com.mongodb.client.MongoClient;

import java.util.List;

/** MongoDB declares no ordered migration history. */
final class MongoMigrations {

    private MongoMigrations() {}

    static List<Migration> all(final MongoClient mongoClient) {
        return List.of();
    }
}
