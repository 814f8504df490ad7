/*
 * Pages PII count aggregates from SQLite, filtered by an optional UTC day range, user and context.
 * list builds a WHERE clause from the filters present and fetches one page of pii_count_aggregates
 * rows. For each row it loads the per-type counts from pii_counts by user, context and bucket,
 * then totals all matching rows with a separate count query.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PiiCountDataService;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlitePiiCountDataService implements PiiCountDataService {

    private final SqliteDatabase database;

    public SqlitePiiCountDataService(final SqliteDatabase database) {
        this.database = database;
    }

    /**
     * Midnight UTC of the given day, matching how bucket_start is compared and read back.
     */
    private static Date startOf(final LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    @Override
    public Listings.Page<PiiCountDataService.Aggregate> list(final LocalDate from,
                                                            final LocalDate to,
                                                            final String userId,
                                                            final String context,
                                                            final Listings.Sort sort,
                                                            final int offset,
                                                            final int limit) {
        // The sort field is concatenated into the SQL, so only known fields are accepted.
        if (!SORT_FIELDS.contains(sort.field())) {
            throw new IllegalArgumentException("Not a sortable field: " + sort.field());
        }
        // Tiebreakers after the chosen field give rows with equal values a fixed order across
        // pages: newest bucket first, then user, then context.
        final String order = " ORDER BY " + sort.field() + (sort.descending() ? " DESC" : " ASC")
                + ", bucket_start DESC, user_id ASC, context ASC";
        final List<Object> params = new ArrayList<>();
        String start = null;
        String end = null;
        String owned = null;
        String named = null;
        if (from != null) {
            start = "bucket_start >= ?";
            params.add(startOf(from));
        }
        // to is inclusive. A to of day D gives bucket_start < midnight UTC of D+1, so the whole of
        // day D is kept.
        if (to != null) {
            end = "bucket_start < ?";
            params.add(startOf(to.plusDays(1L)));
        }
        if (userId != null) {
            owned = "user_id = ?";
            params.add(userId);
        }
        if (context != null) {
            named = "context = ?";
            params.add(context);
        }
        final String where = Sql.where(start, end, owned, named);
        return database.read(connection -> {
            // LIMIT and OFFSET go on a copy so the count query below reuses only the filter
            // values. Limit precedes offset to match the placeholders.
            final List<Object> paged = new ArrayList<>(params);
            paged.add(limit);
            paged.add(offset);
            final List<PiiCountDataService.Aggregate> items = new ArrayList<>();
            for (final Object[] row : Sql.query(connection,
                    "SELECT * FROM pii_count_aggregates" + where + order + " LIMIT ? OFFSET ?",
                    r -> new Object[]{r.string("context"), r.longValue("bucket_start"),
                            r.longValue("total_documents"), r.date("updated_at"), r.string("user_id")},
                    paged.toArray())) {
                final Map<String, Long> counts = new LinkedHashMap<>();
                // One query per aggregate row, ordered by pii_type. The LinkedHashMap keeps that
                // order.
                for (final Object[] count : Sql.query(connection,
                        "SELECT pii_type, count FROM pii_counts WHERE user_id = ? AND context = ? "
                                + "AND bucket_start = ? ORDER BY pii_type",
                        r -> new Object[]{r.string("pii_type"), r.longValue("count")},
                        row[4], row[0], row[1])) {
                    counts.put((String) count[0], (Long) count[1]);
                }
                // The bucket milliseconds are turned back into a UTC date.
                items.add(new PiiCountDataService.Aggregate((String) row[4], (String) row[0],
                        new Date((Long) row[1]).toInstant().atZone(ZoneOffset.UTC).toLocalDate(),
                        counts, (Long) row[2], (Date) row[3]));
            }
            // The total counts every matching aggregate regardless of offset and limit.
            return new Listings.Page<>(items,
                    Sql.count(connection, "SELECT COUNT(*) AS n FROM pii_count_aggregates" + where,
                            params.toArray()));
        });
    }

}
