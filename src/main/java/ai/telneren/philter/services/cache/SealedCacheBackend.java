package ai.telneren.philter.services.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SealedCacheBackend implements CacheBackend {

    private static final Logger LOGGER = LoggerFactory.getLogger(SealedCacheBackend.class);

    private static final String NAME_LABEL = "philter:cache-names";

    private static final String VALUE_LABEL = "philter:cache-values";

    private static final String NAME_PREFIX = "philter:";

    private static final String VERSION = "s1.";

    private static final String CIPHER = "AES/GCM/NoPadding";

    // GCM's standard 96-bit nonce, drawn at random for every entry.
    private static final int NONCE_BYTES = 12;

    private static final int TAG_BITS = 128;

    // Expiry stamp for entries that never expire on their own.
    private static final long NO_EXPIRY = 0L;

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static final HexFormat HEX = HexFormat.of();

    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    private final CacheBackend delegate;

    private final byte[] nameKey;

    private final SecretKeySpec valueKey;

    private final LongSupplier clock;

    public SealedCacheBackend(final CacheBackend delegate, final byte[] masterKey, final LongSupplier clock) {
        this.delegate = delegate;
        this.nameKey = hmac(masterKey, NAME_LABEL.getBytes(StandardCharsets.UTF_8));
        this.valueKey = new SecretKeySpec(hmac(masterKey, VALUE_LABEL.getBytes(StandardCharsets.UTF_8)), "AES");
        this.clock = clock;
    }

    // Without a configured key a random one is used, and cached entries do not survive a restart.
    public static SealedCacheBackend fromEnvironment(final CacheBackend delegate) {
        final String configured = System.getenv("PHILTER_ENCRYPTION_KEY");
        if (configured != null && !configured.isBlank()) {
            return new SealedCacheBackend(delegate, Base64.getDecoder().decode(configured.trim()),
                    System::currentTimeMillis);
        }
        LOGGER.warn("{} is not set, so the Valkey cache is encrypted under a key that lasts only as "
                + "long as this JVM.", "PHILTER_ENCRYPTION_KEY");
        final byte[] ephemeral = new byte[32];
        SECURE_RANDOM.nextBytes(ephemeral);
        return new SealedCacheBackend(delegate, ephemeral, System::currentTimeMillis);
    }

    @Override
    public long incrementInWindow(final String key, final int windowSeconds) {
        // Counters are stored unsealed; only their name is hidden.
        return delegate.incrementInWindow(name(key), windowSeconds);
    }

    @Override
    public void setex(final String key, final int ttlSeconds, final String value) {
        final String name = name(key);
        delegate.setex(name, ttlSeconds,
                seal(name, "", clock.getAsLong() + ttlSeconds * 1_000L, value));
    }

    @Override
    public String get(final String key) {
        final String name = name(key);
        return open(name, "", delegate.get(name));
    }

    @Override
    public boolean exists(final String key) {
        return get(key) != null;
    }

    @Override
    public void del(final String key) {
        delegate.del(name(key));
    }

    @Override
    public void hset(final String key, final String field, final String value) {
        final String name = name(key);
        final String sealedField = field(field);
        delegate.hset(name, sealedField, seal(name, sealedField, NO_EXPIRY, value));
    }

    @Override
    public String hget(final String key, final String field) {
        final String name = name(key);
        final String sealedField = field(field);
        return open(name, sealedField, delegate.hget(name, sealedField));
    }

    @Override
    public boolean hexists(final String key, final String field) {
        return hget(key, field) != null;
    }

    @Override
    public void hdel(final String key, final String field) {
        delegate.hdel(name(key), field(field));
    }

    @Override
    public void expire(final String key, final int ttlSeconds) {
        delegate.expire(name(key), ttlSeconds);
    }

    @Override
    public void close() {
        delegate.close();
    }

    String name(final String key) {
        // The "key:" and "field:" prefixes keep key names and field names apart under the same HMAC key.
        return NAME_PREFIX + HEX.formatHex(hmac(nameKey, ("key:" + key).getBytes(StandardCharsets.UTF_8)));
    }

    String field(final String field) {
        return HEX.formatHex(hmac(nameKey, ("field:" + field).getBytes(StandardCharsets.UTF_8)));
    }

    private String seal(final String name, final String field, final long notAfterMillis, final String value) {
        try {
            final byte[] nonce = new byte[NONCE_BYTES];
            SECURE_RANDOM.nextBytes(nonce);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, valueKey, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(associatedData(name, field));
            final byte[] plaintext = value.getBytes(StandardCharsets.UTF_8);
            final byte[] sealed = cipher.doFinal(ByteBuffer.allocate(Long.BYTES + plaintext.length)
                    .putLong(notAfterMillis).put(plaintext).array());

            return VERSION + Base64.getEncoder().encodeToString(ByteBuffer.allocate(NONCE_BYTES + sealed.length)
                    .put(nonce).put(sealed).array());
        } catch (final Exception ex) {
            throw new IllegalStateException("Unable to encrypt a cache entry.", ex);
        }
    }

    private String open(final String name, final String field, final String stored) {
        if (stored == null) {
            return null;
        }
        final byte[] plaintext;
        try {
            if (!stored.startsWith(VERSION)) {
                // A value written before the key existed, or by something other than Philter.
                // Ignoring it falls back to the database; using it could not be undone.
                throw new IllegalArgumentException("not sealed");
            }
            final byte[] raw = Base64.getDecoder().decode(stored.substring(VERSION.length()));
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, valueKey,
                    new GCMParameterSpec(TAG_BITS, raw, 0, NONCE_BYTES));
            cipher.updateAAD(associatedData(name, field));
            plaintext = cipher.doFinal(raw, NONCE_BYTES, raw.length - NONCE_BYTES);
        } catch (final Exception ex) {
            // Every entry lands here together when the key is deliberately rotated, so warn once
            // and keep quiet after, or one rotation turns the log into a wall of it.
            if (WARNED.compareAndSet(false, true)) {
                LOGGER.warn("A cache entry could not be decrypted, so it was ignored and the "
                        + "database was used instead. This is expected once after {} changes; "
                        + "otherwise something other than Philter wrote to the cache.",
                        "PHILTER_ENCRYPTION_KEY");
            } else {
                LOGGER.debug("Ignored a cache entry that could not be decrypted.");
            }
            return null;
        }

        final ByteBuffer buffer = ByteBuffer.wrap(plaintext);
        final long notAfter = buffer.getLong();
        if (notAfter != NO_EXPIRY && clock.getAsLong() >= notAfter) {
            return null;
        }
        return new String(plaintext, Long.BYTES, plaintext.length - Long.BYTES, StandardCharsets.UTF_8);
    }

    private static byte[] associatedData(final String name, final String field) {
        // Joined so a name cannot masquerade as a field. NUL is outside both character sets.
        return (name + "\u0000" + field).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hmac(final byte[] key, final byte[] data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (final Exception ex) {
            throw new IllegalStateException("Unable to derive a cache name.", ex);
        }
    }

}
