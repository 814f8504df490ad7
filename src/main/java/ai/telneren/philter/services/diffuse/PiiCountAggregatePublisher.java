package ai.telneren.philter.services.diffuse;

import ai.telneren.phileas.model.filtering.Span;

import java.util.List;

/**
 * Counts, per user, context and UTC day, how many processed documents held each type of PII.
 */
public interface PiiCountAggregatePublisher {

    /**
     * Records one processed document. Each PII type among {@code spans} counts once, however many
     * times it was found. Nothing is recorded while diffuse counts are disabled in the admin
     * settings, or when the document held no PII.
     *
     * @param userId the user the document was processed for
     * @param context the context it was processed in
     * @param spans the PII found in the document
     */
    void publish(String userId, String context, List<Span> spans);

}
