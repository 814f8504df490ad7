/*
 * Reads back the PII count aggregates that MongoPiiCountAggregatePublisher upserts, using the same
 * collection in the "philter" database. list checks the sort field, builds a sort order with
 * tie-breakers and a filter from whichever criteria are given, pages through the matches with skip
 * and limit, converts each document to an Aggregate, and returns the page with the total match
 * count.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PiiCountDataService;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoPiiCountDataService implements PiiCountDataService {

    private final MongoCollection<Document> collection;

    public MongoPiiCountDataService(final MongoClient mongoClient) {
        this.collection = mongoClient.getDatabase("philter")
                .getCollection(MongoPiiCountAggregatePublisher.COLLECTION);
    }

    @Override
    public Listings.Page<Aggregate> list(final LocalDate from, final LocalDate to,
                                         final String userId, final String context,
                                         final Listings.Sort sort, final int offset, final int limit) {

        // Names outside SORT_FIELDS are rejected before any query is built.
        if (!SORT_FIELDS.contains(sort.field())) {
            throw new IllegalArgumentException("Not a sortable field: " + sort.field());
        }

        // The requested order first, then tie-breakers so the order is stable across pages.
        final List<Bson> order = new ArrayList<>();
        order.add(sort.descending() ? Sorts.descending(sort.field()) : Sorts.ascending(sort.field()));
        // bucket_start is added as a tie-breaker only when it is not already the primary key;
        // context below follows the same rule.
        if (!"bucket_start".equals(sort.field())) {
            order.add(Sorts.descending("bucket_start"));
        }
        order.add(Sorts.ascending("user_id"));
        if (!"context".equals(sort.field())) {
            order.add(Sorts.ascending("context"));
        }
        // _id is unique, so it makes the order total and stops rows from shifting between pages.
        order.add(Sorts.ascending("_id"));

        // Absent criteria are passed as null.
        final Bson filter = MongoListings.all(
                from == null ? null : Filters.gte("bucket_start", startOf(from)),
                to == null ? null : Filters.lt("bucket_start", startOf(to.plusDays(1))),
                userId == null ? null : Filters.eq("user_id", MongoIds.objectId(userId)),
                context == null ? null : Filters.eq("context", context));

        final List<Aggregate> items = new ArrayList<>();
        try (final MongoCursor<Document> cursor = collection.find(filter)
                .sort(Sorts.orderBy(order))
                .skip(offset)
                .limit(limit)
                .iterator()) {
            while (cursor.hasNext()) {
                items.add(toAggregate(cursor.next()));
            }
        }

        // The total is counted by a separate query with the same filter but without skip or limit.
        return new Listings.Page<>(items, collection.countDocuments(filter));

    }

    // Start of the given day in UTC.
    private static Date startOf(final LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    private static Aggregate toAggregate(final Document document) {

        final Map<String, Long> counts = new LinkedHashMap<>();
        final Document stored = document.get("counts", Document.class);
        if (stored != null) {
            // Counts may be stored as any BSON number type, so each is widened to long.
            // LinkedHashMap keeps the stored key order.
            stored.forEach((type, count) -> counts.put(type, ((Number) count).longValue()));
        }

        // A document without total_documents reports 0.
        final Number total = document.get("total_documents", Number.class);

        return new Aggregate(
                MongoIds.hex(document.getObjectId("user_id")),
                document.getString("context"),
                document.getDate("bucket_start").toInstant().atZone(ZoneOffset.UTC).toLocalDate(),
                counts,
                total == null ? 0L : total.longValue(),
                document.getDate("updated_at")
        );

    }

}
