package ai.telneren.philter.data.services;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Reads the per-day PII-count aggregates.
 *
 */
public interface PiiCountDataService {

    /**
     * One (user, context, day) aggregate: the per-label PII counts, the number of documents, and when it was last
     * updated.
     *
     * @param userId            the owner
     * @param context           the context name
     * @param day               the day bucket
     * @param counts            per-label total PII counts for the bucket
     * @param totalDocuments    documents contributing to the bucket
     * @param updatedAt         when the bucket was last updated
     */
    public record Aggregate(String userId, String context, LocalDate day, Map<String, Long> counts, long totalDocuments, Date updatedAt) {
    }

    /** The keys the PII counts listing may be sorted by. */
    static final Set<String> SORT_FIELDS = Set.of("bucket_start", "context", "total_documents");

    /** The listing's default order: newest day first. */
    static final Listings.Sort BY_DAY = new Listings.Sort("bucket_start", true);

    /**
     * List aggregates in the default order (newest day first).
     *
     * @param from     the inclusive start date
     * @param to       the inclusive end date
     * @param userId   the owner
     * @param context  the context
     * @param offset   zero-based offset
     * @param limit    page size
     * @return the matching aggregates and the total
     */
    default Listings.Page<Aggregate> list(final LocalDate from, final LocalDate to, final String userId, final String context, final int offset, final int limit) {
        // Uses BY_DAY, so unless a sort is given the newest day comes first.
        return list(from, to, userId, context, BY_DAY, offset, limit);
    }

    /**
     * Aggregates within {@code [from, to]}, sorted as requested.
     *
     * @param from     the inclusive start date
     * @param to       the inclusive end date
     * @param userId   the owner
     * @param context   the context
     * @param sort      the field (see {@link #SORT_FIELDS}) and direction
     * @param offset    zero-based offset
     * @param limit     page size
     * @return the matching aggregates and the total
     */
    public Listings.Page<Aggregate> list(final LocalDate from, final LocalDate to, final String userId, final String context, final Listings.Sort sort, final int offset, final int limit);

}
