package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.services.Listings;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Pagination and case-insensitive substring search for the MongoDB data services.
 */
public final class MongoListings {

    private MongoListings() {}

    // A unique secondary sort keeps paging deterministic when the primary field ties.

    public static Bson sort(final Listings.Sort sort) {
        // Appending _id breaks ties, so rows with equal sort values keep a stable order across
        // pages.
        return sort.descending()
                ? Sorts.descending(sort.field(), "_id")
                : Sorts.ascending(sort.field(), "_id");
    }

    public static <E> Listings.Page<E> page(final MongoCollection<Document> collection,
                                            final Bson filter,
                                            final Listings.Sort sort,
                                            final int offset,
                                            final int limit,
                                            final Function<Document, E> mapper) {
        final List<E> items = new ArrayList<>();
        // Skip is applied after sorting, so offset 20 with limit 10 returns the 21st to 30th
        // matches in sort order.
        try (final MongoCursor<Document> cursor = collection.find(filter)
                .sort(sort(sort)).skip(offset).limit(limit).iterator()) {
            while (cursor.hasNext()) {
                items.add(mapper.apply(cursor.next()));
            }
        }
        // The total counts every match for the filter, not just this page, so callers can compute
        // page count.
        return new Listings.Page<>(items, collection.countDocuments(filter));
    }

    /**
     * Case-insensitive substring match on {@code field}. A blank query contributes no filter.
     */
    public static Bson contains(final String field, final String q) {
        if (q == null || q.isBlank()) {
            return null;
        }
        // Quoting makes regex metacharacters in the query literal; "a.b" matches only that text,
        // not "axb".
        return Filters.regex(field,
                Pattern.compile(Pattern.quote(q.trim()), Pattern.CASE_INSENSITIVE));
    }

    /**
     * Folds the non-null conditions into one filter. Zero yields an empty document (matches
     * everything); one yields that condition unwrapped.
     */
    public static Bson all(final Bson... conditions) {
        final List<Bson> present = new ArrayList<>();
        for (final var c : conditions) {
            if (c != null) {
                present.add(c);
            }
        }
        // An empty Document rather than null, because find and countDocuments need a non-null
        // filter.
        return present.isEmpty() ? new Document()
                : present.size() == 1 ? present.get(0) : Filters.and(present);
    }
}
