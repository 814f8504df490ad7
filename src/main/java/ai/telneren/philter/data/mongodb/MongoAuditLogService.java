/*
 * Reads stored audit events from the audit_events collection of the philter database. find and
 * count build their query with the same filter helper, so a count matches the rows that find would
 * page through. findForExport walks a half-open time range newest first. After the first page, a
 * cursor of a timestamp and an id resumes strictly after the last event returned. It returns each
 * event with its hex id so the caller can form the next cursor. toEvent maps each document for
 * every query.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditLogService;
import ai.telneren.philter.audit.StoredAuditLogService;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.or;

/**
 * MongoDB-backed {@link AuditLogService}.
 */
public class MongoAuditLogService extends StoredAuditLogService {

    private static final String DATABASE = "philter";
    private static final String COLLECTION = "audit_events";

    private final MongoCollection<Document> collection;

    public MongoAuditLogService(final MongoClient mongoClient) {
        this.collection = mongoClient.getDatabase(DATABASE).getCollection(COLLECTION);
    }

    @Override
    protected List<StoredEvent> findForExport(final Date from, final Date toExclusive, final ExportCursor cursor,
                                              final int offset, final int limit) {

        // The range is half-open: from is included, toExclusive is not.
        final var conditions = new ArrayList<Bson>(List.of(
                gte("timestamp", from),
                lt("timestamp", toExclusive)
        ));

        // Keeps only events that come after the cursor in newest-first order: for a cursor at time
        // T with id X, earlier times pass, and at T only ids below X pass. The lte is implied by
        // the or but states the upper bound as a plain range.
        if (cursor != null) {
            conditions.add(lte("timestamp", cursor.timestamp()));
            conditions.add(or(
                    lt("timestamp", cursor.timestamp()),
                    and(eq("timestamp", cursor.timestamp()), lt("_id", MongoIds.objectId(cursor.id())))
            ));
        }

        final var events = new ArrayList<StoredEvent>();
        // The sort order is the same one the cursor condition assumes; _id breaks ties between
        // events with the same timestamp, so none is skipped or repeated between pages.
        collection.find(and(conditions))
                .sort(Sorts.descending("timestamp", "_id"))
                .skip(offset)
                .limit(limit)
                .forEach(document -> events.add(new StoredEvent(
                        MongoIds.hex(document.getObjectId("_id")), toEvent(document))));

        return events;

    }

    @Override
    public List<AuditEvent> find(final String principalId, final String event, final Date from, final Date toExclusive,
                                 final int offset, final int limit, final boolean descending) {

        final var events = new ArrayList<AuditEvent>();
        // Sorting on _id after timestamp gives a fixed order, so offset paging stays consistent
        // when timestamps tie.
        collection.find(filter(principalId, event, from, toExclusive))
                .sort(descending ? Sorts.descending("timestamp", "_id") : Sorts.ascending("timestamp", "_id"))
                .skip(offset)
                .limit(limit)
                .forEach(document -> events.add(toEvent(document)));
        return events;

    }

    @Override
    public long count(final String principalId, final String event, final Date from, final Date toExclusive) {
        return collection.countDocuments(filter(principalId, event, from, toExclusive));
    }

    private static Bson filter(final String principalId, final String event, final Date from, final Date toExclusive) {
        final var conditions = new ArrayList<Bson>();

        if (principalId != null) {
            // The principal id is converted to an ObjectId because api_key_id is compared as one.
            conditions.add(eq("api_key_id", MongoIds.objectId(principalId)));
        }

        // A null or blank event name adds no condition.
        if (event != null && !event.isBlank()) {
            conditions.add(eq("event", event));
        }

        if (from != null) {
            conditions.add(gte("timestamp", from));
        }

        if (toExclusive != null) {
            conditions.add(lt("timestamp", toExclusive));
        }

        // With no conditions the filter matches every event.
        return conditions.isEmpty() ? Filters.empty() : and(conditions);
    }

    private static AuditEvent toEvent(final Document document) {
        // api_key_id and associated_object are turned into text, so an ObjectId value comes back
        // as its hex string.
        return new AuditEvent(
                document.getDate("timestamp"),
                document.getString("event"),
                document.getString("request_id"),
                text(document.get("api_key_id")),
                text(document.get("associated_object")),
                document.getString("client_ip_address"),
                document.getString("source"),
                document.getString("details")
        );
    }

    private static String text(final Object value) {
        return value == null ? null : value.toString();
    }

}
