/*
 * Records one processed document in the SQLite aggregate tables within a single write callback.
 * The document total for the user, context and bucket row is upserted, starting at 1 or adding 1.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.services.diffuse.StoredPiiCountAggregatePublisher;

import java.util.Date;
import java.util.Set;

/**
 * SQLite publisher that upserts the per-bucket document total and the
 * per-type counts of each processed document.
 */
public class SqlitePiiCountAggregatePublisher extends StoredPiiCountAggregatePublisher {

    private final SqliteDatabase database;

    public SqlitePiiCountAggregatePublisher(final SqliteDatabase database,
                                            final AdminSettingsDataService adminSettingsDataService) {
        super(adminSettingsDataService);
        this.database = database;
    }

    @Override
    protected void increment(final String userId, final String context, final Date bucketStart,
                             final Set<String> piiTypes, final Date now) {
        // updated_at takes now on both insert and update through excluded. total_documents counts
        // documents, not findings.
        database.write(connection -> {
            Sql.update(connection,
                    "INSERT INTO pii_count_aggregates (user_id, context, bucket_start, total_documents, "
                            + "updated_at) "
                            + "VALUES (?, ?, ?, 1, ?) "
                            + "ON CONFLICT (user_id, context, bucket_start) DO UPDATE SET "
                            + "total_documents = total_documents + 1, updated_at = excluded.updated_at",
                    userId, context, bucketStart, now);
            // Because piiTypes is a set, each type adds at most 1 per call. An empty set updates
            // only the document total.
            for (final String piiType : piiTypes) {
                Sql.update(connection,
                        "INSERT INTO pii_counts (user_id, context, bucket_start, pii_type, count) "
                                + "VALUES (?, ?, ?, ?, 1) "
                                + "ON CONFLICT (user_id, context, bucket_start, pii_type) "
                                + "DO UPDATE SET count = count + 1",
                        userId, context, bucketStart, piiType);
            }
            return null;
        });
    }

}
