package ai.telneren.philter.data.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.springframework.security.access.AccessDeniedException;

/**
 * The MongoDB administrator check, read from the user's current record in the database on every
 * call.
 */
public final class AdministratorAuthorization {

    private AdministratorAuthorization() {
    }

    /**
     * Whether {@code userId} names an active administrator.
     */
    public static boolean isActiveAdministrator(final MongoClient client, final String userId) {
        // A null id is never an administrator and skips the query. The role matches "admin" in any
        // case, and a user with no deactivated field counts as active.
        final Document user = userId == null ? null : client.getDatabase("philter").getCollection("users")
                .find(Filters.eq("_id", MongoIds.objectId(userId))).first();
        return user != null && "admin".equalsIgnoreCase(user.getString("role"))
                && !user.getBoolean("deactivated", false);
    }

    /**
     * Throws unless {@code actingUserId} names an active administrator.
     */
    public static void requireActiveAdministrator(final MongoClient client, final String actingUserId) {
        // The user record is read on every call, so a role change or deactivation takes effect on
        // the next check.
        if (!isActiveAdministrator(client, actingUserId)) {
            throw new AccessDeniedException("Current administrator authorization required.");
        }
    }

}
