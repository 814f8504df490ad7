package ai.telneren.philter.services.cache;

/**
 * Keys and fields are plain strings; implementations such as SealedCacheBackend may rename them,
 * so callers should only use the names they passed in.
 */
public interface CacheBackend {

    /**
     * Atomically increments the counter under {@code key} and returns the new value, opening a
     * window of {@code windowSeconds} on it if this is the first touch.
     */
    long incrementInWindow(String key, int windowSeconds);

    void setex(String key, int ttlSeconds, String value);
    String get(String key);
    boolean exists(String key);
    void del(String key);

    void hset(String key, String field, String value);
    String hget(String key, String field);
    boolean hexists(String key, String field);
    void hdel(String key, String field);

    /**
     * Resets the time to live of an existing key, given in seconds.
     */
    void expire(String key, int ttlSeconds);

    void close();

}
