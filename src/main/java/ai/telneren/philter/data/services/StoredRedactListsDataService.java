/*
 * Stores a user's always-redact and never-redact term lists through the subclass write hooks.
 * After each successful write it evicts the user's cached redact lists and publishes a
 * REDACT_LISTS_UPDATED audit event. saveOrUpdate writes whichever of the two lists are non-null in
 * one call. replaceList writes one list only if it is at an expected revision. findList reads
 * through find and uses contents to pick one list's terms and revision from the stored entity.
 */
package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.RedactListsEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.services.cache.RedactionCache;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class StoredRedactListsDataService implements RedactListsDataService {

    protected final AuditEventPublisher auditEventPublisher;
    private final RedactionCache redactionCache;

    /**
     * Stores the given lists for the user.
     */
    protected abstract void write(final String userId,
                                  final Map<RedactList, List<String>> lists);

    /**
     * Stores the terms of a single list only when it is at the expected
     * revision.
     *
     * @return the contents as stored, or null when the revision didn't match
     */
    protected abstract ListContents writeIfAt(final String userId,
                                              final RedactList list,
                                              final List<String> terms,
                                              final Long expectedRevision);

    protected StoredRedactListsDataService(final AuditEventPublisher auditEventPublisher,
                                           final RedactionCache redactionCache) {
        this.auditEventPublisher = auditEventPublisher;
        this.redactionCache = redactionCache;
    }

    @Override
    public void saveOrUpdate(final String requestId, final String userId, final List<String> termsToAlwaysRedact, final List<String> termsToNeverRedact, final String source) {

        // EnumMap keyed by list kind; a null argument leaves that list out, so write receives only
        // the lists the caller supplied.
        final Map<RedactList, List<String>> lists = new EnumMap<>(RedactList.class);
        final StringBuilder details = new StringBuilder();

        if (termsToAlwaysRedact != null) {
            lists.put(RedactList.ALWAYS, termsToAlwaysRedact);
            details.append("alwaysRedact: ").append(termsToAlwaysRedact.size());
        }

        if (termsToNeverRedact != null) {
            lists.put(RedactList.NEVER, termsToNeverRedact);
            // The separator is added only when the always part was appended, e.g. lists of 3 and 1
            // terms give "alwaysRedact: 3, neverRedact: 1".
            details.append(details.isEmpty() ? "" : ", ").append("neverRedact: ").append(termsToNeverRedact.size());
        }

        // With both lists null nothing is written, and the cache and audit log are left untouched.
        if (lists.isEmpty()) {
            return;
        }

        write(userId, lists);

        // Eviction follows the write so the cache drops any entry for the lists as they were
        // before.
        redactionCache.evictRedactLists(userId);
        auditEventPublisher.auditEvent(requestId, AuditLogEvent.REDACT_LISTS_UPDATED, userId, userId, source, details.toString());

    }

    @Override
    public ListContents findList(final String userId, final RedactList list) {

        final RedactListsEntity entity = find(userId);

        if (entity == null) {
            // A user with nothing stored reads as an empty list at revision 0.
            return new ListContents(List.of(), 0L);
        }

        return contents(entity, list);

    }

    protected static ListContents contents(final RedactListsEntity entity, final RedactList list) {
        // Any value other than ALWAYS selects the never-redact list.
        return list == RedactList.ALWAYS
                ? new ListContents(entity.getTermsToAlwaysRedact(), entity.getAlwaysRedactRevision())
                : new ListContents(entity.getTermsToNeverRedact(), entity.getNeverRedactRevision());
    }

    @Override
    public ListContents replaceList(final String requestId, final String userId, final RedactList list, final List<String> terms, final Long expectedRevision, final String source) {

        final ListContents contents = writeIfAt(userId, list, terms, expectedRevision);

        // Null means the list was not at expectedRevision; it is passed on, skipping eviction and
        // audit.
        if (contents == null) {
            return null;
        }

        redactionCache.evictRedactLists(userId);
        // The audit detail records the revision returned by the write, not expectedRevision.
        auditEventPublisher.auditEvent(requestId, AuditLogEvent.REDACT_LISTS_UPDATED, userId, userId, source, "list: " + list.getName() + ", terms: " + terms.size() + ", revision: " + contents.revision());

        return contents;

    }

}
