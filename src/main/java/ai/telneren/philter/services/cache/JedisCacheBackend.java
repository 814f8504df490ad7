package ai.telneren.philter.services.cache;

import java.util.List;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

/**
 * A {@link CacheBackend} on a Valkey or Redis server, through a Jedis connection pool.
 */
public final class JedisCacheBackend implements CacheBackend {

    // INCR and the EXPIRE that opens the window run as one script, so a crash between them cannot
    // leave a counter that never expires.
    private static final String INCREMENT_IN_WINDOW =
            "local count = redis.call('INCR', KEYS[1]) "
            + "if count == 1 then redis.call('EXPIRE', KEYS[1], ARGV[1]) end "
            + "return count";

    /**
     * One pool serves every call of this backend.
     */
    private final JedisPooled jedis;

    /**
     * @param password the server's password; {@code null} or empty sends no AUTH
     * @param ssl whether to connect over TLS
     */
    public JedisCacheBackend(final String host, final int port, final String password, final boolean ssl) {
        final DefaultJedisClientConfig.Builder config = DefaultJedisClientConfig.builder().ssl(ssl);
        if (password != null && !password.isEmpty()) {
            config.password(password);
        }
        // The host is trimmed, so whitespace around CACHE_HOSTNAME does not break the connection.
        this.jedis = new JedisPooled(new HostAndPort(host.trim(), port), config.build());
    }

    @Override
    public long incrementInWindow(final String key, final int windowSeconds) {
        // Only the first increment sets the expiry, so later calls never extend the window. The
        // script's integer reply arrives as a Number.
        final Object count = jedis.eval(INCREMENT_IN_WINDOW, List.of(key), List.of(Integer.toString(windowSeconds)));
        return ((Number) count).longValue();
    }

    @Override
    public void setex(final String key, final int ttlSeconds, final String value) {
        jedis.setex(key, ttlSeconds, value);
    }

    @Override
    public String get(final String key) {
        return jedis.get(key);
    }

    @Override
    public boolean exists(final String key) {
        return jedis.exists(key);
    }

    @Override
    public void del(final String key) {
        jedis.del(key);
    }

    @Override
    public void hset(final String key, final String field, final String value) {
        jedis.hset(key, field, value);
    }

    @Override
    public String hget(final String key, final String field) {
        return jedis.hget(key, field);
    }

    @Override
    public boolean hexists(final String key, final String field) {
        return jedis.hexists(key, field);
    }

    @Override
    public void hdel(final String key, final String field) {
        jedis.hdel(key, field);
    }

    @Override
    public void expire(final String key, final int ttlSeconds) {
        jedis.expire(key, ttlSeconds);
    }

    @Override
    public void close() {
        // Closes this backend's own pool. Unlike the in-memory backend, it is not shared.
        jedis.close();
    }

}
