package ai.telneren.philter.services.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link CacheBackend} held in this process's memory, for a single instance. Entries expire
 * like Valkey's: a key given a time to live is gone once it passes, and hashes live until deleted
 * or given one with {@link #expire}.
 */
public final class InMemoryCacheBackend implements CacheBackend {

    /**
     * The backend every in-memory {@link Cache} shares.
     */
    public static final InMemoryCacheBackend INSTANCE = new InMemoryCacheBackend();

    // Expired entries nobody reads again are swept at most this often.
    private static final long SWEEP_INTERVAL_MILLIS = 60_000L;

    /**
     * Zero marks no expiry. A real expiry is now plus the time to live, so it is never zero.
     */
    private static final long NO_EXPIRY = 0L;

    /**
     * A string value or a hash (never both), and when it expires.
     */
    private record Entry(String value, Map<String, String> fields, long expiresAtMillis) {

        boolean expiredAt(final long now) {
            return expiresAtMillis != NO_EXPIRY && now >= expiresAtMillis;
        }

    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Starts at construction, so the first sweep comes a full interval later.
     */
    private final AtomicLong lastSweep = new AtomicLong(System.currentTimeMillis());

    private InMemoryCacheBackend() {
    }

    @Override
    public long incrementInWindow(final String key, final int windowSeconds) {
        final long now = now();
        // compute runs atomically per key, so concurrent increments are not lost. With a 60-second
        // window opened at t=0: a third call at t=30s returns 3 and keeps the t=60s expiry, and a
        // call at t=61s starts again at 1.
        final Entry updated = entries.compute(key, (k, current) -> {
            if (current == null || current.expiredAt(now) || current.value() == null) {
                return new Entry("1", null, now + windowSeconds * 1_000L);
            }
            // The window keeps the expiry set by its first touch.
            return new Entry(Long.toString(Long.parseLong(current.value()) + 1), null, current.expiresAtMillis());
        });
        return Long.parseLong(updated.value());
    }

    @Override
    public void setex(final String key, final int ttlSeconds, final String value) {
        final long now = now();
        // 1_000L widens to long before multiplying, so a large number of seconds does not overflow
        // int.
        entries.put(key, new Entry(value, null, now + ttlSeconds * 1_000L));
    }

    @Override
    public String get(final String key) {
        final Entry entry = live(key);
        return entry == null ? null : entry.value();
    }

    @Override
    public boolean exists(final String key) {
        return live(key) != null;
    }

    @Override
    public void del(final String key) {
        entries.remove(key);
    }

    @Override
    public void hset(final String key, final String field, final String value) {
        final long now = now();
        entries.compute(key, (k, current) -> {
            // An expired key or a string value is replaced by a fresh hash with no expiry, even if
            // the old key had one.
            if (current == null || current.expiredAt(now) || current.fields() == null) {
                final Map<String, String> fields = new ConcurrentHashMap<>();
                fields.put(field, value);
                return new Entry(null, fields, NO_EXPIRY);
            }
            // The field map is changed in place. It is a concurrent map, so hget can read it
            // without going through compute.
            current.fields().put(field, value);
            return current;
        });
    }

    @Override
    public String hget(final String key, final String field) {
        final Entry entry = live(key);
        return entry == null || entry.fields() == null ? null : entry.fields().get(field);
    }

    @Override
    public boolean hexists(final String key, final String field) {
        return hget(key, field) != null;
    }

    @Override
    public void hdel(final String key, final String field) {
        entries.computeIfPresent(key, (k, current) -> {
            if (current.fields() == null) {
                return current;
            }
            current.fields().remove(field);
            // Like Valkey, a hash whose last field is deleted no longer exists.
            return current.fields().isEmpty() ? null : current;
        });
    }

    @Override
    public void expire(final String key, final int ttlSeconds) {
        final long now = now();
        // An already expired entry is removed, not revived. Otherwise the value or field map is
        // kept and the expiry is counted from now.
        entries.computeIfPresent(key, (k, current) -> current.expiredAt(now) ? null
                : new Entry(current.value(), current.fields(), now + ttlSeconds * 1_000L));
    }

    /**
     * Does nothing: the instance is shared, so closing one cache must not empty the others.
     */
    @Override
    public void close() {
    }

    private Entry live(final String key) {
        final Entry entry = entries.get(key);
        if (entry != null && entry.expiredAt(now())) {
            // Removes only if the key still holds this same entry, so a value written since the
            // read is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }

    private long now() {
        final long now = System.currentTimeMillis();
        final long last = lastSweep.get();
        // compareAndSet lets only one thread sweep per interval; the others skip it. The sweep
        // runs on the calling thread.
        if (now - last >= SWEEP_INTERVAL_MILLIS && lastSweep.compareAndSet(last, now)) {
            entries.entrySet().removeIf(e -> e.getValue().expiredAt(now));
        }
        return now;
    }

}
