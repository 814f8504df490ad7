package ai.telneren.philter.services.diffuse;

import ai.telneren.phileas.model.filtering.Span;
import ai.telneren.philter.data.entities.AdminSettingsEntity;
import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.utils.FilterTypeCounter;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether and where a document is counted; subclasses store the increment.
 */
public abstract class StoredPiiCountAggregatePublisher implements PiiCountAggregatePublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(PiiCountAggregatePublisher.class);

    private final AdminSettingsDataService adminSettingsDataService;

    protected StoredPiiCountAggregatePublisher(final AdminSettingsDataService adminSettingsDataService) {
        this.adminSettingsDataService = adminSettingsDataService;
    }

    /**
     * Adds one document to the bucket of {@code userId}, {@code context} and {@code bucketStart},
     * and one to each of {@code piiTypes} in it.
     *
     * @param bucketStart midnight UTC of the day counted
     * @param piiTypes the PII types found, each counted once
     * @param now when the document was counted
     */
    protected abstract void increment(String userId, String context, Date bucketStart,
                                      Set<String> piiTypes, Date now);

    @Override
    public void publish(final String userId, final String context, final List<Span> spans) {
        // Counting must never fail a redaction, so any failure is logged and dropped.
        try {
            // The settings are read on every call, so switching diffuse counts on or off applies
            // to the next document. A missing settings row counts as disabled.
            final AdminSettingsEntity settings = adminSettingsDataService.findAdminSettings();
            if (settings == null || !settings.isDiffuseCountsEnabled()) {
                return;
            }
            // The keys are FilterType.getType(), e.g. "ssn" or "email-address".
            final Set<String> piiTypes = new TreeSet<>(FilterTypeCounter.countFilterTypes(spans).keySet());
            // A bucket's total counts the documents that held any PII.
            if (piiTypes.isEmpty()) {
                return;
            }
            // One instant gives both the bucket and the timestamp, so the time of a document
            // counted just before midnight always falls inside its own day's bucket.
            final Instant now = Instant.now();
            // Truncating in UTC makes the bucket independent of the server's zone: 23:59:59 UTC
            // counts in that day, and 00:00:00 UTC counts in the next.
            final Date bucketStart = Date.from(now.atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).toInstant());
            increment(userId, context, bucketStart, piiTypes, Date.from(now));
        } catch (final RuntimeException ex) {
            // Only the context and the message are logged, with no user id and no stack trace.
            LOGGER.warn("Unable to record PII counts for context {}: {}", context, ex.getMessage());
        }
    }

}
