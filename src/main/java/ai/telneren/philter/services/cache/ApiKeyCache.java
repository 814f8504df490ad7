package ai.telneren.philter.services.cache;

import ai.telneren.philter.data.entities.ApiKeyEntity;

import com.google.gson.Gson;

/**
 * Caches API key records by the SHA-256 hash of the key, so a request does not read the database
 * each time. Entries live for {@link #TTL_SECONDS} at most: a key revoked on another instance stays
 * usable here until its entry expires, so callers must still check the cached record's expiry and
 * deletion.
 */
public class ApiKeyCache extends Cache {

    /**
     * How long a cached key record is trusted.
     */
    static final int TTL_SECONDS = 60;

    /**
     * The prefix keeps key records apart from the other caches sharing the same backend.
     */
    private static final String PREFIX = "apikey:";

    private static final Gson GSON = new Gson();

    public ApiKeyCache(final String host, final int port, final String password, final boolean ssl) {
        super(host, port, password, ssl);
    }

    /**
     * @param apiKeyHash {@code EncryptionService.hashSha256} of the raw key
     * @return the cached record, or {@code null} when none is cached
     */
    public ApiKeyEntity get(final String apiKeyHash) {
        final String json = backend.get(PREFIX + apiKeyHash);
        return json == null ? null : GSON.fromJson(json, ApiKeyEntity.class);
    }

    public void put(final String apiKeyHash, final ApiKeyEntity apiKeyEntity) {
        // Every put restarts the 60-second lifetime: a record put at t=0 is gone at t=60 unless
        // put again.
        backend.setex(PREFIX + apiKeyHash, TTL_SECONDS, GSON.toJson(apiKeyEntity));
    }

    /**
     * Drops the cached record, so the next lookup reads the database.
     */
    public void evict(final String apiKeyHash) {
        backend.del(PREFIX + apiKeyHash);
    }

}
