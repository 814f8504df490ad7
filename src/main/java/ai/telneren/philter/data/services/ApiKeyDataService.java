package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.model.ServiceResponse;

import java.util.List;
import java.util.Set;

/**
 * Manage API keys.
 *
 */
public interface ApiKeyDataService {

    /**
     * Environment variable containing a manually generated bootstrap API key.
     */
    public static final String BOOTSTRAP_API_KEY_ENV = "PHILTER_BOOTSTRAP_API_KEY";

    /**
     * Create a new api key.
     *
     * @param email       The email of the user of the api key.
     * @param organizationId       The organization id that the api key should belong to.
     * @param name        The name of the api key, for easier searching and listing.
     * @return A service response with a generated api key in the body.
     */
    public ServiceResponse createApiKey(final String email, final String organizationId, final String name);

    /**
     * Create a new api key.
     *
     * @param email       The email of the user of the api key.
     * @param organizationId       The organization id that the api key should belong to.
     * @param name        The name of the api key, for easier searching and listing.
     * @param permissions The permissions for the api key.
     * @return A service response with a generated api key in the body.
     */
    public ServiceResponse createApiKey(final String email, final String organizationId, final String name, final Set<String> permissions);

    /**
     * Create a new api key.
     *
     * @param email       The email of the user of the api key.
     * @param organizationId       The organization id that the api key should belong to.
     * @param name        The name of the api key, for easier searching and listing.
     * @param permissions The permissions for the api key.
     * @param createdBy   The API key that created the api key.
     * @return A service response with a generated api key in the body.
     */
    public ServiceResponse createApiKey(final String email, final String organizationId, final String name, final Set<String> permissions, final String createdBy);

    /**
     * Create an API key only if no equivalent stored credential exists.
     *
     * @param email the key owner's email
     * @param organizationId the owning organization identifier
     * @param name stable credential name
     * @param createdBy API key identifier making the change
     * @return true when a credential was created
     */
    boolean ensureApiKey(final String email, final String organizationId, final String name, final String createdBy);

    /**
     * Find an api key by id.
     *
     * @param id The id of the api key.
     * @return The api key entity or null if one can't be found.
     */
    public ApiKeyEntity findOneById(final String id);

    /**
     * Determine whether a session key has ended, either by expiring or by being superseded.
     *
     * @param session the raw bearer token presented by a client
     * @return true if the credential is an ended session key
     */
    public boolean isEndedSessionKey(final String session);

    /**
     * Find an api key by api key value.
     *
     * @param apiKey The api key value.
     * @return The api key entity or null if one can't be found.
     */
    public ApiKeyEntity findOneByApiKey(final String apiKey);

    /**
     * List a page of API keys.
     *
     * @param organizationId the organization whose keys to list
     * @param offset starting row
     * @param limit maximum rows
     * @param includeSessionKeys include temporary session credentials
     * @return the requested page
     */
    public List<ApiKeyEntity> findAllBySession(final String organizationId, final int offset, final int limit, final Boolean includeSessionKeys);

    /**
     * List a page of API keys, oldest or newest first.
     *
     * @param userId the user whose keys to list
     * @param offset starting row
     * @param limit maximum rows
     * @param session true for session keys only, false for other keys only, null for both
     * @param descending whether to list the newest keys first
     * @return the requested page
     */
    public List<ApiKeyEntity> findAllBySession(final String userId, final int offset, final int limit, final Boolean session, final boolean descending);

    /**
     * Count API keys.
     *
     * @param userId the user whose keys to count
     * @param session true for session keys only, false for other keys only, null for both
     * @return total matching keys
     */
    public int countBySession(final String userId, final Boolean session);

    /**
     * Count API keys in an organization.
     *
     * @param organizationId the organization whose keys to count
     * @return number of keys
     */
    public int count(final String organizationId);

    /**
     * Count API keys in an organization.
     *
     * @param userId the user whose keys to count
     * @param includeDeleted whether to count deleted keys too
     * @return number of keys
     */
    public int count(final String userId, final boolean includeDeleted);

    /**
     * Update an API key's permissions.
     *
     * @param organizationId the organization owning the key
     * @param email the key owner's email
     * @param apiKey the API key to update
     * @param permissions replacement permissions
     * @param updatedBy API key identifier making the change
     * @return operation status
     */
    public ServiceResponse updateScopes(final String organizationId, final String email, final ApiKeyEntity apiKey, final Set<String> permissions, final String updatedBy);

    /**
     * Update an API key's permissions.
     *
     * @param organizationId the organization owning the key
     * @param email the key owner's email
     * @param apiKey the API key to update
     * @param permissions replacement permissions
     * @param updatedBy API key identifier making the change
     * @param ipAddress caller IP address
     * @return operation status
     */
    public ServiceResponse updateScopes(final String organizationId, final String email, final ApiKeyEntity apiKey, final Set<String> permissions, final String updatedBy, final String ipAddress);

    /**
     * Delete an api key.
     *
     * @param organizationId The organization id that owns the api key.
     * @param email          The email of the user.
     * @param apiKey         The api key to delete.
     * @param deletedBy      The API key identifier making the change.
     * @return The service response.
     */
    public ServiceResponse deleteByApiKey(final String organizationId, final String email, final ApiKeyEntity apiKey, final String deletedBy);

    /**
     * Delete an api key.
     *
     * @param organizationId The organization id that owns the api key.
     * @param email          The email of the user.
     * @param apiKey         The api key to delete.
     * @param deletedBy      The API key identifier making the change.
     * @param ipAddress      The client IP address.
     * @return The service response.
     */
    public ServiceResponse deleteByApiKey(final String organizationId, final String email, final ApiKeyEntity apiKey, final String deletedBy, final String ipAddress);

    /**
     * Issue (or renew) a session key for a user.
     *
     * @param organizationId the organization the apikey belongs to
     * @param email the email address of the apikey
     * @param permissions the permissions to assign the apikey session
     * @param createdBy the API key identifier making the change
     * @param ipAddress the client ip making the change
     * @return the created apikey
     */
    public ApiKeyEntity createSessionKey(final String organizationId, final String email, final Set<String> permissions, final String createdBy, final String ipAddress);

    /**
     * Issue (or renew) a session key with explicit single-use and renewability policy.
     *
     * @param organizationId the organization the api key belongs to
     * @param email the email address of the user
     * @param permissions the session permissions
     * @param singleUse true if the session is single-use
     * @param renewable true if the session may be renewed
     * @param createdBy the API key identifier making the change
     * @param ipAddress the client IP making the change
     * @return the created session key
     */
    public ApiKeyEntity createSessionKey(final String organizationId, final String email, final Set<String> permissions, final boolean singleUse, final boolean renewable, final String createdBy, final String ipAddress);

    /**
     * Issue (or renew) a session key with explicit single-use and renewability policy.
     *
     * @param organizationId the organization the api key belongs to
     * @param email the email address of the user
     * @param permissions the session permissions
     * @param singleUse true if the session is single-use
     * @param renewable true if the session may be renewed
     * @param createdBy the API key identifier making the change
     * @param ipAddress the client IP making the change
     * @param name the session key's name
     * @param userAgent the client's user agent
     * @return the created session key
     */
    public ApiKeyEntity createSessionKey(final String organizationId, final String email, final Set<String> permissions, final boolean singleUse, final boolean renewable, final String createdBy, final String ipAddress, final String name, final String userAgent);

    /**
     * Mark an authenticated session as used.
     *
     * @param apiKeyEntity the authenticated session key
     * @return true if the session should remain valid
     */
    public boolean touchSessionKey(final ApiKeyEntity apiKeyEntity);

    /**
     * Delete an organization's expired session credentials.
     *
     * @param organizationId the organization whose expired sessions should be deleted
     * @return number of session records removed
     */
    public long expireSessionKeys(final String organizationId);

    /**
     * Delete an organization's session credentials immediately.
     *
     * @param organizationId the organization whose sessions should be removed
     * @param keptSessionKeyValue the current session credential to retain
     * @param updatedBy the API key identifier making the change
     * @param ipAddress the client IP making the change
     * @return number of session records removed
     */
    public long revokeSessionKeys(final String organizationId, final String keptSessionKeyValue, final String updatedBy, final String ipAddress);

    /**
     * Delete a user's session credentials immediately.
     *
     * @param organizationId the organization whose sessions should be removed
     * @param email the email address of the user
     * @param keptSessionKeyValue the current session credential to retain
     * @param updatedBy the API key identifier making the change
     * @param ipAddress the client IP making the change
     * @return number of session records removed
     */
    public long revokeSessionKeys(final String organizationId, final String email, final String keptSessionKeyValue, final String updatedBy, final String ipAddress);

}
