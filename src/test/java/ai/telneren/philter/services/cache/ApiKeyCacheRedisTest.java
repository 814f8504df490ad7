/*
 * Writes an API key entity into a live Redis-protocol server through ApiKeyCache and reads it
 * back, then checks with a raw Jedis client what the server actually holds. The stored key name is
 * derived with SealedCacheBackend so the test can find the entry without knowing the plain name.
 * The same entity is cached under two random hashes to show that a sealed value copied to the
 * other name is rejected. The cache is closed in finally; the copied entry is deleted directly
 * because the test wrote it outside the cache.
 */
package ai.telneren.philter.services.cache;

import static org.assertj.core.api.Assertions.assertThat;

import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs a Redis/Valkey server on 127.0.0.1:6379, as CI provides.
 */
class ApiKeyCacheRedisTest {

    @Test
    void entriesRoundTripAndAreSealedInRedis() {
        // As ServicesConfiguration builds it with CACHE_HOSTNAME=127.0.0.1 and no password.
        final ApiKeyCache cache = new ApiKeyCache("127.0.0.1", 6379, "", false);
        // Random key material keeps entries from earlier runs on a shared server from colliding.
        final String hash = EncryptionService.hashSha256("raw-key-" + UUID.randomUUID());
        final String otherHash = EncryptionService.hashSha256("raw-key-" + UUID.randomUUID());
        final ApiKeyEntity entity = new ApiKeyEntity();
        entity.setId("64b7f0c2a1b2c3d4e5f60718");
        entity.setUserId("user-" + UUID.randomUUID());
        entity.setApiKeyHash(hash);
        entity.getScopes().add("pii-counts:read");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            cache.put(hash, entity);
            cache.put(otherHash, entity);

            final ApiKeyEntity read = cache.get(hash);
            assertThat(read.getId()).isEqualTo(entity.getId());
            assertThat(read.getUserId()).isEqualTo(entity.getUserId());
            assertThat(read.getScopes()).containsExactly("pii-counts:read");

            // Neither the plain key name nor the plain value reaches the server.
            assertThat(jedis.exists("apikey:" + hash)).isFalse();
            // Computes the stored name the same way the cache does; it must not reveal the hash.
            final String name = SealedCacheBackend.fromEnvironment(null).name("apikey:" + hash);
            assertThat(name).doesNotContain(hash);
            final String stored = jedis.get(name);
            assertThat(stored).startsWith("s1.").doesNotContain(entity.getUserId()).doesNotContain("pii-counts");
            // Entries expire: the remaining TTL is positive and no more than the cache's TTL.
            assertThat(jedis.ttl(name)).isBetween(1L, (long) ApiKeyCache.TTL_SECONDS);

            // A sealed value is bound to its name: copied under another entry's name, it is ignored.
            final String otherName = SealedCacheBackend.fromEnvironment(null).name("apikey:" + otherHash);
            jedis.set(otherName, stored);
            // The value is valid for its own name only, so under another name it is read as a
            // miss.
            assertThat(cache.get(otherHash)).isNull();

            cache.evict(hash);
            assertThat(jedis.exists(name)).isFalse();
            assertThat(cache.get(hash)).isNull();
            // The copy was written with raw Jedis, so it is removed the same way.
            jedis.del(otherName);
        } finally {
            cache.close();
        }
    }

}
