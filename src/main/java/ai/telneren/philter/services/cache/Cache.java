package ai.telneren.philter.services.cache;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Cache {

    private static final Logger LOGGER = LoggerFactory.getLogger(Cache.class);

    private static final AtomicBoolean EPHEMERAL_WARNING_PRINTED = new AtomicBoolean(false);
    private static final AtomicBoolean UNPROTECTED_WARNING_PRINTED = new AtomicBoolean(false);

    protected final CacheBackend backend;

    public Cache(final String host, final int port, final String password, final boolean ssl) {
        this(host, port, password, ssl, InMemoryCacheBackend.INSTANCE);
    }

    protected Cache(final String host, final int port, final String password,
                    final boolean ssl, final InMemoryCacheBackend inMemory) {
        if (host == null || host.isBlank()) {
            // Blank or unset CACHE_HOSTNAME doesn't disable caching. It selects the in-process backend,
            // whose only risk is that it is wrong the moment Philter scales. Say that out loud.
            if (EPHEMERAL_WARNING_PRINTED.compareAndSet(false, true)) {
                // Printed directly to standard output, not through SLF4J.
                System.out.println("WARNING: No cache host configured (CACHE_HOSTNAME). Using an "
                        + "in-process, in-memory cache. This is only safe for a SINGLE instance. "
                        + "Behind a load balancer or with multiple instances this is UNSAFE: the "
                        + "API-key and context caches are not shared, so a revoked API key stays "
                        + "usable on other instances until their cached copy expires. Set "
                        + "CACHE_HOSTNAME to a Valkey/Redis server for any multi-instance "
                        + "deployment.");
            }
            // Every Cache built this way shares the same InMemoryCacheBackend.INSTANCE, so
            // separate caches in one process see each other's entries.
            backend = inMemory;
        } else {
            warnIfUnprotected(host, password, ssl);
            // Remote entries are always wrapped in SealedCacheBackend, so key and field names are
            // hashed and values encrypted before they reach the server.
            backend = SealedCacheBackend.fromEnvironment(new JedisCacheBackend(host, port, password, ssl));
        }
    }

    /**
     * Takes the backend as given, with no warnings and no sealing.
     */
    protected Cache(final CacheBackend backend) {
        this.backend = backend;
    }

    // Philter trusts the cache as much as it trusts the database. Anyone who can write to it can tell
    // it what the database said, which is to say they can delete or replace a token and decide what a
    // filtered document contains next.
    static void warnIfUnprotected(final String host, final String password, final boolean ssl) {
        final String warning = unprotectedWarning(host, password, ssl);
        // Only the first cache in the process warns, so the message is not repeated for every cache.
        if (warning != null && UNPROTECTED_WARNING_PRINTED.compareAndSet(false, true)) {
            LOGGER.warn(warning);
        }
    }

    static String unprotectedWarning(final String host, final String password, final boolean ssl) {
        final boolean noPassword = password == null || password.isEmpty();
        // A remote cache counts as protected only with both a password and TLS; TLS alone still
        // lets anyone who can reach it write to it.
        if (isLoopback(host) || (!noPassword && ssl)) {
            return null;
        }
        // Example: a password with ssl false gives "without TLS"; neither gives "without a
        // password or TLS".
        final String missing = noPassword && !ssl
                ? "without a password or TLS"
                : noPassword ? "without a password" : "without TLS";
        return "The Valkey cache at " + host + " is used " + missing + ". Anyone who can reach it "
                + "can delete or replace Philter's cached entries, so protect it like the database: set "
                + "CACHE_PASSWORD and CACHE_SSL, and allow only Philter's instances to connect.";
    }

    static boolean isLoopback(final String host) {
        // Trimmed and lower-cased with Locale.ROOT so "LOCALHOST" matches. The pattern accepts any
        // 127.x.y.z with one to three digits per part and does not check that each part is at most
        // 255.
        final String h = host.trim().toLowerCase(Locale.ROOT);
        return h.equals("localhost") || h.endsWith(".localhost")
                || h.matches("127(\\.\\d{1,3}){3}")
                || h.equals("::1") || h.equals("[::1]");
    }

    public void close() {
        // Closing one Cache closes its backend, which may be the in-memory instance shared by
        // other caches.
        backend.close();
    }

}
