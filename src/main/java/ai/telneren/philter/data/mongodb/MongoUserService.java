package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredUserService;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReturnDocument;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDB-backed implementation of {@link StoredUserService}.
 *
 * <p>This class owns persistence only. Changes that must keep an administrator hold the
 * {@link MongoAdministratorGuard} around their read-then-write. The last-administrator count is
 * taken over {@code role = admin AND deactivated != true}.</p>
 */
public class MongoUserService extends StoredUserService {

    private final EncryptionService encryptionService;
    private final MongoRecords<UserEntity> records;
    private final MongoCollection<Document> collection;
    private final MongoAdministratorGuard administratorGuard;

    public MongoUserService(final MongoClient mongoClient, final EncryptionService encryptionService,
                            final AuditEventPublisher auditEventPublisher) {

        super(auditEventPublisher);

        this.encryptionService = encryptionService;
        this.records = new MongoRecords<>(mongoClient, "users",
                entity -> UserDocuments.toDocument(entity, encryptionService));
        this.collection = records.collection;
        this.administratorGuard = new MongoAdministratorGuard(mongoClient);

        // Usernames are unique across the collection, deactivated accounts included.
        records.ensureIndex(Indexes.ascending("username"),
                new IndexOptions().unique(true));
    }

    private static Bson byId(final String userId) {
        return Filters.eq("_id", MongoIds.objectId(userId));
    }

    @Override
    protected String insert(final UserEntity user) {
        return records.insert(user);
    }

    private static List<String> fields(final Field field) {
        return switch (field) {
            case ROLE -> List.of("role");
            // Username and email travel together; the unique username index then rejects a change
            // to a name already taken.
            case EMAIL -> List.of("username", "email");
            case DEACTIVATION -> List.of("deactivated", "deactivated_at");
            case WEBHOOK -> List.of("webhook_url", "webhook_secret", "webhook_secret_key");
            case MFA_PENDING_SECRET -> List.of("mfa_pending_secret", "mfa_pending_secret_key");
            // Enabling or resetting MFA also clears the pending secret, the failure state and the
            // last used step in the same write.
            case MFA -> List.of("mfa_enabled", "mfa_secret",
                    "mfa_secret_key", "mfa_pending_secret", "mfa_pending_secret_key",
                    "mfa_failed_attempts", "mfa_locked", "mfa_last_used_time_step");
        };
    }

    /**
     * Builds only the named group of fields.
     *
     * <p>Writing a group leaves every other field alone, so fields written on different
     * connections do not undo one another.</p>
     */
    private Document selected(final UserEntity user, final Field field) {
        // The whole entity is serialized, then cut down to the group's keys. A key missing from
        // the serialized form is written as null, so it is cleared in the document rather than
        // left alone.
        final Document serialized = UserDocuments.toDocument(user, encryptionService);
        final Document selected = new Document();
        for (final String name : fields(field)) {
            selected.put(name, serialized.get(name));
        }
        return selected;
    }

    @Override
    protected boolean write(final UserEntity user, final Field field) {
        // A deactivation that loses the race to another transition must not write over the
        // winner's deactivated_at. The predicate makes a lost race affect no document at all.
        Bson predicate = byId(user.getId());
        // Matches only when the stored flag differs from the new one. Deactivating an already
        // deactivated user therefore matches nothing and returns false.
        if (field == Field.DEACTIVATION) {
            predicate = Filters.and(predicate, Filters.ne("deactivated", user.isDeactivated()));
        }
        return collection.updateOne(predicate, new Document("$set", selected(user, field)))
                .getMatchedCount() == 1;
    }

    private static Bson activeAdmin() {
        // "not deactivated", rather than "deactivated = false": a document without a `deactivated`
        // field does not match an equality check, so that form would read a real administrator as
        // zero and let the last one be taken.
        return Filters.and(Filters.regex("role", "^admin$", "i"),
                Filters.ne("deactivated", true));
    }

    @Override
    protected AdministratorChange writeKeepingAnAdministrator(final UserEntity user, final Field field) {
        // Held across the count and the write, so two concurrent changes cannot both see another
        // active administrator and both go ahead.
        return administratorGuard.execute(() -> {
            // The user being changed counts as an administrator only if it is still one and still
            // active. Changing a user who is not an active administrator can never remove the last
            // one.
            final boolean activeAdmin = collection.countDocuments(
                    Filters.and(byId(user.getId()), activeAdmin())) == 1;

            // Excludes this user by _id and counts the rest. Zero others means this write would
            // leave no active administrator, so the write is refused and nothing is stored.
            if (activeAdmin && collection.countDocuments(Filters.and(
                    Filters.ne("_id", MongoIds.objectId(user.getId())), activeAdmin())) == 0) {
                return AdministratorChange.LAST_ADMINISTRATOR;
            }
            // UNCHANGED when the document no longer exists or, for DEACTIVATION, when the state
            // was already flipped by another transition.
            return write(user, field) ? AdministratorChange.WRITTEN : AdministratorChange.UNCHANGED;
        });
    }

    @Override
    protected Boolean findDeactivated(final String userId) {
        final Document document = collection.find(byId(userId))
                .projection(Projections.include("deactivated"))
                .first();
        // A missing document gives null, which tells "no such user" apart from "active"; a missing
        // flag reads as not deactivated.
        return document == null ? null : document.getBoolean("deactivated", false);
    }

    @Override
    protected boolean enrollMfa(final UserEntity user) {
        // The predicate is applied inside the write, on the document actually being updated: a
        // racing enrollment that committed first is seen here and this one affects nothing.
        return collection.updateOne(
                        Filters.and(byId(user.getId()), Filters.ne("mfa_enabled", true)),
                        new Document("$set", selected(user, Field.MFA)))
                .getMatchedCount() == 1;
    }

    @Override
    protected boolean acceptMfaStep(final String userId, final long step) {
        // The replay test and the advance are one compare-and-set: a request for the same step
        // fails the strict `lt`. The failure counter clears in the same write.
        return collection.updateOne(
                        Filters.and(
                                byId(userId),
                                Filters.eq("mfa_enabled", true),
                                Filters.ne("mfa_locked", true),
                                Filters.or(
                                        Filters.lt("mfa_last_used_time_step", step),
                                        Filters.exists("mfa_last_used_time_step", false))),
                        new Document("$set", new Document("mfa_last_used_time_step", step)
                                .append("mfa_failed_attempts", 0)))
                .getMatchedCount() == 1;
    }

    @Override
    protected int countMfaFailure(final String userId) {
        // An atomic increment, so concurrent failures are all counted.
        //
        // AFTER, not the default BEFORE: the returned counter includes this failure.
        final Document after = collection.findOneAndUpdate(
                Filters.and(byId(userId), Filters.eq("mfa_enabled", true)),
                new Document("$inc", new Document("mfa_failed_attempts", 1)),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
        // 0 when no document with MFA enabled matched, so nothing was counted.
        return after == null ? 0 : after.getInteger("mfa_failed_attempts", 0);
    }

    @Override
    protected boolean lockMfa(final String userId) {
        // Only on the first trip: a document that is already locked is not matched.
        return collection.updateOne(
                        Filters.and(byId(userId), Filters.ne("mfa_locked", true)),
                        new Document("$set", new Document("mfa_locked", true)))
                .getMatchedCount() == 1;
    }

    @Override
    protected boolean unlockMfa(final String userId) {
        // The lock and the failure counter release together in one write.
        return collection.updateOne(
                        Filters.and(byId(userId), Filters.eq("mfa_locked", true)),
                        new Document("$set", new Document("mfa_locked", false)
                                .append("mfa_failed_attempts", 0)))
                .getMatchedCount() == 1;
    }

    @Override
    protected boolean clearSignInLock(final String userId, final long nowMillis) {
        // Only a lock still active at nowMillis is cleared.
        return collection.updateOne(
                        Filters.and(byId(userId), Filters.gt("sign_in_locked_until", new Date(nowMillis))),
                        new Document("$set", new Document("sign_in_failures", 0))
                                .append("$unset", new Document("sign_in_locked_until", "")
                                        .append("sign_in_window_until", "")))
                .getMatchedCount() == 1;
    }

    /**
     * Compare-and-set on the stored hash: a concurrent password change that committed first makes
     * this one match nothing and return false.
     */
    @Override
    protected boolean writePassword(final String userId, final String expectedHash, final String newHash,
                                    final boolean changeRequired) {
        return collection.updateOne(
                        Filters.and(byId(userId), Filters.eq("password", expectedHash)),
                        new Document("$set", new Document("password", newHash)
                                .append("password_change_required", changeRequired)))
                .getMatchedCount() == 1;
    }

    private UserEntity first(final Bson filter) {
        final Document document = collection.find(filter).first();
        return document == null ? null : UserDocuments.fromDocument(document, encryptionService);
    }

    @Override
    public UserEntity findByUsername(final String username) {
        // Sign-in lookup: a deactivated account is treated as absent.
        return first(Filters.and(Filters.eq("username", username),
                Filters.ne("deactivated", true)));
    }

    @Override
    public UserEntity findAnyByUsername(final String username) {
        // Unfiltered on purpose: deactivated accounts are returned too. A caller that needs the
        // difference checks isDeactivated() itself.
        return first(Filters.eq("username", username));
    }

    @Override
    public UserEntity findOneById(final String id) {
        return first(byId(id));
    }

    @Override
    public Map<String, String> findUsernamesByIds(final Collection<String> ids) {
        // An empty input returns at once, without a query. Ids with no matching document are
        // simply absent from the map.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<String, String> usernamesById = new HashMap<>();
        try (final MongoCursor<Document> cursor = collection.find(Filters.in("_id", MongoIds.objectIds(ids))).iterator()) {
            while (cursor.hasNext()) {
                final UserEntity user = UserDocuments.fromDocument(cursor.next(), encryptionService);
                usernamesById.put(user.getId(), user.getUsername());
            }
        }
        return usernamesById;
    }

    @Override
    public Listings.Page<UserEntity> list(final String q, final String role, final Boolean active,
                                          final Listings.Sort sort, final int offset, final int limit) {
        return MongoListings.page(collection, MongoListings.all(
                        MongoListings.contains("username", q),
                        role == null ? null : Filters.eq("role", role),
                        active == null ? null :
                                active ? Filters.ne("deactivated", true)
                                       : Filters.eq("deactivated", true)),
                sort, offset, limit, document -> UserDocuments.fromDocument(document, encryptionService));
    }

    @Override
    public int count(final boolean includeDeactivated) {
        // The cast to int truncates counts beyond Integer.MAX_VALUE.
        return (int) (includeDeactivated
                ? collection.countDocuments()
                : collection.countDocuments(Filters.ne("deactivated", true)));
    }

    @Override
    public long countActiveAdmins() {
        // Administrators at any capitalization of the role, excluding deactivated ones. See
        // activeAdmin() for why this is "not deactivated" rather than "deactivated = false".
        return collection.countDocuments(activeAdmin());
    }

    @Override
    public long beginSignInAttempt(final String userId, final long nowMillis, final long windowMillis) {
        final Date now = new Date(nowMillis);

        // Up to five rounds of increment-then-open. Each write can lose its predicate to a
        // concurrent request that just opened or expired the window, so the loop retries rather
        // than reporting a count it never took.
        for (int attempt = 0; attempt < 5; attempt++) {
            // Counts the attempt while the stored window has not expired. The comparison is
            // strict: an equal instant is already an expired window.
            final Document counted = collection.findOneAndUpdate(
                    Filters.and(byId(userId), Filters.gt("sign_in_window_until", now)),
                    new Document("$inc", new Document("sign_in_failures", 1)),
                    new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
            if (counted != null) {
                // Read as Number: the counter may be stored as int or long depending on which
                // write created it.
                return ((Number) counted.get("sign_in_failures")).longValue();
            }

            // Opens a new window when none is stored or the stored one has expired; every guard
            // is in the write itself.
            final Document started = collection.findOneAndUpdate(
                    Filters.and(byId(userId), Filters.or(
                            Filters.exists("sign_in_window_until", false),
                            Filters.eq("sign_in_window_until", null),
                            Filters.lte("sign_in_window_until", now))),
                    new Document("$set", new Document("sign_in_failures", 1)
                            .append("sign_in_window_until", new Date(nowMillis + windowMillis))),
                    new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
            if (started != null) {
                return 1L;
            }

            // Both writes matched nothing, and no document has this id. 0 means an unknown user;
            // any other count means a lost race, so the loop goes on.
            if (collection.countDocuments(byId(userId)) == 0) {
                return 0L;
            }
        }
        // Every round lost its race. The largest count is returned so a caller comparing against a
        // threshold treats the attempt as over the limit instead of letting it through uncounted.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isSignInLocked(final String userId, final long nowMillis) {
        // Strict gt: a lock expiring exactly at nowMillis already counts as released.
        return collection.countDocuments(Filters.and(byId(userId),
                Filters.gt("sign_in_locked_until", new Date(nowMillis)))) > 0;
    }

    @Override
    public void lockSignIn(final String userId, final long untilMillis) {
        collection.updateOne(byId(userId), new Document("$set",
                new Document("sign_in_locked_until", new Date(untilMillis))));
    }

    @Override
    public void resetSignInAttempts(final String userId) {
        // With the window removed, the next attempt takes the "open a new window" path and starts
        // again at 1.
        collection.updateOne(byId(userId), new Document("$set", new Document("sign_in_failures", 0))
                .append("$unset", new Document("sign_in_window_until", "")));
    }

}
