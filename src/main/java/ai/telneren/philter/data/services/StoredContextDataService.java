package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.ContextEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.services.RequestIdGenerator;
import ai.telneren.philter.services.vectors.VectorServices;
import ai.telneren.philter.utils.PathSafeNames;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Base for context stores. It validates requests, keeps each user within
 * {@link #MAXIMUM_CONTEXTS_PER_USER} by giving every context one of that many slots, clears a
 * context's entries and vectors with it, and audits changes; subclasses persist the contexts.
 *
 * <p>The {@code organizationId} and {@code email} arguments of the interface carry the owner's
 * user id, which is what contexts are stored under.
 */
public abstract class StoredContextDataService implements ContextDataService {

    /** Scope names as stored; requests name them in any case. */
    private static final String DOCUMENT_SCOPE = "Document";
    private static final String CONTEXT_SCOPE = "Context";

    /** How long a new context's entries live, in hours. */
    private static final int DEFAULT_TTL_IN_HOURS = 48;

    protected final AuditEventPublisher auditEventPublisher;
    private final ContextEntryDataService contextEntryService;
    private final VectorServices vectorServices;

    protected StoredContextDataService(final AuditEventPublisher auditEventPublisher,
                                       final ContextEntryDataService contextEntryService,
                                       final VectorServices vectorServices) {
        this.auditEventPublisher = auditEventPublisher;
        this.contextEntryService = contextEntryService;
        this.vectorServices = vectorServices;
    }

    /**
     * Stores a new context and returns its id.
     *
     * @throws DuplicateRecordException when the user already has a context with this name or
     *                                  this slot
     */
    protected abstract String insert(final ContextEntity context);

    /**
     * The slots the user's contexts hold; contexts without a slot are left out.
     */
    protected abstract Set<Integer> usedSlots(final String userId);

    /**
     * Sets the settings given as non-null; at least one is non-null.
     */
    protected abstract void updateSettings(final String userId, final String contextName, final Boolean disambiguation,
                                           final String disambiguationScope, final Boolean ledger);

    /**
     * Removes the context's own record.
     */
    protected abstract void delete(final String userId, final String contextName);

    /**
     * Defaults: no disambiguation, document scope and no ledger.
     */
    @Override
    public ServiceResponse create(final String email, final String contextName) {
        return create(email, contextName, false, DOCUMENT_SCOPE, false);
    }

    @Override
    public ServiceResponse create(final String email, final String contextName, final boolean disambiguateTokens,
                                  final boolean trackAlias) {
        return create(email, contextName, disambiguateTokens, DOCUMENT_SCOPE, trackAlias);
    }

    /**
     * Checks run in a fixed order: name (400), scope (400), existing name (409 exists), count (409
     * limit), then slot assignment. A repeated name at the limit therefore reports the name as
     * taken, not the limit.
     */
    @Override
    public ServiceResponse create(final String email, final String contextName, final boolean disambiguateTokens,
                                  final String disambiguationScope, final boolean trackAlias) {

        final String userId = email;

        final ServiceResponse badName = checkName(contextName);
        if (badName != null) {
            return badName;
        }

        // A missing scope is the default; any other value must name one of the two scopes.
        final String scope = disambiguationScope == null ? DOCUMENT_SCOPE : storedScope(disambiguationScope);
        if (scope == null) {
            return new ServiceResponse(DISAMBIGUATION_SCOPE_REFUSAL, false, 400);
        }

        final ServiceResponse exists = new ServiceResponse("A context named " + contextName + " already exists.",
                false, 409, REASON_CONTEXT_EXISTS);
        final ServiceResponse limitReached = new ServiceResponse("A user can have at most "
                + MAXIMUM_CONTEXTS_PER_USER + " contexts.", false, 409, REASON_CONTEXT_LIMIT_REACHED);

        if (findOneByNameAndUserId(contextName, userId) != null) {
            return exists;
        }

        // Contexts stored without a slot count toward the limit too.
        if (count(userId) >= MAXIMUM_CONTEXTS_PER_USER) {
            return limitReached;
        }

        // Two creates racing for the same free slot collide on the unique slot; the loser looks
        // again, and the limit holds because there are only that many slots.
        for (int attempt = 0; attempt < MAXIMUM_CONTEXTS_PER_USER; attempt++) {

            // Null here means every slot is held even though the count was under the limit, for
            // example because another create took the last slot after the count was read.
            final Integer slot = freeSlot(userId);
            if (slot == null) {
                return limitReached;
            }

            final ContextEntity context = new ContextEntity();
            context.setUserId(userId);
            context.setContextName(contextName);
            context.setMaxSize(ContextEntryDataService.MAX_CONTEXT_SIZE);
            context.setDisambiguation(disambiguateTokens);
            context.setDisambiguationScope(scope);
            context.setLedger(trackAlias);
            context.setSlot(slot);
            // Every new context starts with this TTL, and nothing in this class changes it later.
            context.setTtlInHours(DEFAULT_TTL_IN_HOURS);
            context.setTimestamp(new Date());

            final String id;
            try {
                id = insert(context);
            } catch (final DuplicateRecordException duplicate) {
                // The insert does not say which unique rule failed. If the name is now stored, a
                // concurrent create with the same name won. Otherwise the slot was taken, and the
                // next attempt picks another one.
                if (findOneByNameAndUserId(contextName, userId) != null) {
                    return exists;
                }
                continue;
            }

            // Auditing only after insert returns keeps failed or lost attempts out of the audit
            // log.
            audit(AuditLogEvent.CONTEXT_CREATED, userId, contextName, "disambiguation: " + disambiguateTokens
                    + ", disambiguationScope: " + scope + ", ledger: " + trackAlias);
            return new ServiceResponse("Context created.", true, id, 201);

        }

        // Reached only after every attempt lost its slot to another create.
        return limitReached;

    }

    /**
     * The interface passes the owner first, but the lookup takes the name first.
     */
    @Override
    public ContextEntity findOne(final String organizationId, final String name) {
        return findOneByNameAndUserId(name, organizationId);
    }

    /**
     * Existence is checked first, so an unknown context reports 404 even when other arguments are
     * invalid. A newName equal to the current name is accepted and ignored. A null argument leaves
     * that setting unchanged.
     */
    @Override
    public ServiceResponse updateSettings(final String organizationId, final String name, final String newName,
                                         final Boolean disambiguateTokens, final String disambiguationScope,
                                         final Boolean trackAlias, final String identifierPolicy,
                                         final String updatedBy) {

        if (findOneByNameAndUserId(name, organizationId) == null) {
            return notFound();
        }

        // Nothing stores a second name or an identifier policy, so neither can be changed.
        if (newName != null && !newName.equals(name)) {
            return new ServiceResponse("A context cannot be renamed.", false, 400);
        }
        if (identifierPolicy != null) {
            return new ServiceResponse("A context has no identifier policy to change.", false, 400);
        }

        final String scope = disambiguationScope == null ? null : storedScope(disambiguationScope);
        if (disambiguationScope != null && scope == null) {
            return new ServiceResponse(DISAMBIGUATION_SCOPE_REFUSAL, false, 400);
        }

        // A request that changes nothing succeeds without a write or an audit event.
        if (disambiguateTokens == null && scope == null && trackAlias == null) {
            return new ServiceResponse("Nothing to change.", true, 200);
        }

        // The check above guarantees that at least one setting is non-null, as the hook requires.
        updateSettings(organizationId, name, disambiguateTokens, scope, trackAlias);

        // Details list only the changed settings. A request setting only disambiguation and ledger
        // gives "disambiguation: true, ledger: false".
        final List<String> changed = new ArrayList<>();
        if (disambiguateTokens != null) {
            changed.add("disambiguation: " + disambiguateTokens);
        }
        if (scope != null) {
            changed.add("disambiguationScope: " + scope);
        }
        if (trackAlias != null) {
            changed.add("ledger: " + trackAlias);
        }
        // The actor falls back to the owner when updatedBy is null.
        audit(AuditLogEvent.CONTEXT_UPDATED, updatedBy == null ? organizationId : updatedBy, name, String.join(", ", changed));

        return new ServiceResponse("Context updated.", true, 200);

    }

    /**
     * The context's record and its slot stay. Only the entries and vectors are cleared.
     */
    @Override
    public ServiceResponse emptyByName(final String organizationId, final String name) {

        if (findOneByNameAndUserId(name, organizationId) == null) {
            return notFound();
        }

        empty(organizationId, name);
        audit(AuditLogEvent.CONTEXT_EMPTIED, organizationId, name, null);

        return new ServiceResponse("Context emptied.", true, 200);

    }

    @Override
    public ServiceResponse deleteByName(final String organizationId, final String name) {
        return deleteByName(organizationId, name, false);
    }

    /**
     * Without {@code force} a context that is not stored is not found. With it, the entries and
     * vectors left under that name are removed even when the context's own record is gone.
     */
    @Override
    public ServiceResponse deleteByName(final String organizationId, final String name, final boolean force) {

        final boolean stored = findOneByNameAndUserId(name, organizationId) != null;
        if (!stored && !force) {
            return notFound();
        }

        // The contents go first, so a failure part way leaves the context listed and the delete
        // can be retried.
        empty(organizationId, name);
        // Removing the record frees its slot for a later create. With force and no record there is
        // nothing to remove.
        if (stored) {
            delete(organizationId, name);
        }
        // The force flag is audited whether or not a record was found.
        audit(AuditLogEvent.CONTEXT_DELETED, organizationId, name, force ? "force: true" : null);

        return new ServiceResponse("Context deleted.", true, 200);

    }

    /**
     * Entries are deleted before vectors. If the vector delete throws, the entries are already
     * gone.
     */
    private void empty(final String userId, final String contextName) {
        contextEntryService.deleteByContextName(contextName, userId);
        vectorServices.deleteByContext(userId, contextName);
    }

    /**
     * The lowest slot none of the user's contexts holds, or null when all are taken.
     */
    private Integer freeSlot(final String userId) {
        final Set<Integer> used = usedSlots(userId);
        // Slots run from 0 to MAXIMUM_CONTEXTS_PER_USER - 1. With slots 0, 1 and 3 used, 2 is
        // returned.
        for (int slot = 0; slot < MAXIMUM_CONTEXTS_PER_USER; slot++) {
            if (!used.contains(slot)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Returns null when the name is acceptable, otherwise the 400 to send. A name of only
     * whitespace counts as empty.
     */
    private static ServiceResponse checkName(final String contextName) {
        if (contextName == null || contextName.isBlank()) {
            return new ServiceResponse("Context name cannot be empty.", false, 400);
        }
        if (!PathSafeNames.isPathSafe(contextName)) {
            return new ServiceResponse("The context name cannot contain /, \\, ;, %, or control characters, "
                    + "and cannot be . or ...", false, 400);
        }
        return null;
    }

    /**
     * The stored form of a scope named in any case, or null when it names neither scope.
     */
    private static String storedScope(final String scope) {
        // Surrounding whitespace and case are ignored, so " context " is stored as Context.
        if (DOCUMENT_SCOPE.equalsIgnoreCase(scope.trim())) {
            return DOCUMENT_SCOPE;
        }
        if (CONTEXT_SCOPE.equalsIgnoreCase(scope.trim())) {
            return CONTEXT_SCOPE;
        }
        return null;
    }

    private static ServiceResponse notFound() {
        return new ServiceResponse("Context does not exist.", false, 404);
    }

    /**
     * Audits a change to a context, acted on by {@code actor} and recorded against the context's
     * name. The request carries no request id of its own, so one is made here.
     */
    private void audit(final AuditLogEvent event, final String actor, final String contextName, final String details) {
        auditEventPublisher.auditEvent(RequestIdGenerator.generate(), event, actor, contextName, null,
                "context: " + AuditDetails.quote(contextName) + (details == null ? "" : ", " + details));
    }

}
