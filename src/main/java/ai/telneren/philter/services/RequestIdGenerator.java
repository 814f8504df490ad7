package ai.telneren.philter.services;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generates per-request identifiers used to correlate log output for a single request.
 *
 * <p>Identifiers are RFC 9562 version 7 UUIDs, rendered in the canonical UUID string form: a
 * 48-bit Unix-epoch millisecond timestamp in the first six bytes, version nibble {@code 0x7},
 * the RFC 9562 variant bits, and random data in the remaining 74 bits. Embedding a millisecond
 * timestamp makes identifiers sort roughly by creation time.
 */
public class RequestIdGenerator {

    /**
     * Shared by every call, so each identifier does not need its own seeded generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Generates a new RFC 9562 version 7 UUIDv7 identifier as a canonical UUID string.
     *
     * @return a UUIDv7 identifier such as {@code 018d1e41-7c2a-7b8f-a0d2-5f3c9b41c2a1}
     */
    public static String generate() {
        return generateUuidV7().toString();
    }

    /**
     * Generates a new RFC 9562 version 7 UUID.
     *
     * <p>The 48-bit Unix-epoch millisecond timestamp occupies the first six bytes, the version
     * nibble is set to {@code 0x7} (byte 6 bits 4-7) and the RFC 9562 variant is set to
     * {@code 0b10} (byte 8 bits 6-7). The remaining 74 bits are random.
     */
    private static UUID generateUuidV7() {
        // Only the low 48 bits are kept, which hold Unix milliseconds until well past the year
        // 10000.
        final long unixMillis = System.currentTimeMillis();
        final byte[] bytes = new byte[16];

        // The whole array is filled with random bytes first, and the timestamp, version and
        // variant are then written over their parts, so the remaining 74 bits stay random.
        RANDOM.nextBytes(bytes);

        // Bytes 0-5: 48-bit big-endian Unix millisecond timestamp, shifted out of the long directly.
        bytes[0] = (byte) (unixMillis >>> 40);
        bytes[1] = (byte) (unixMillis >>> 32);
        bytes[2] = (byte) (unixMillis >>> 24);
        bytes[3] = (byte) (unixMillis >>> 16);
        bytes[4] = (byte) (unixMillis >>> 8);
        bytes[5] = (byte) unixMillis;

        // Byte 6: version 7 in the high nibble.
        bytes[6] = (byte) ((bytes[6] & 0x0F) | 0x70);

        // Byte 8: RFC 9562 variant 0b10 in the two high bits.
        bytes[8] = (byte) ((bytes[8] & 0x3F) | 0x80);

        long mostSignificantBits = 0;
        for (int index = 0; index < 8; index++) {
            // The & 0xFF masks off sign extension; without it a byte such as 0x80 would widen to a
            // negative int and set every higher bit.
            mostSignificantBits = (mostSignificantBits << 8) | (bytes[index] & 0xFF);
        }

        long leastSignificantBits = 0;
        for (int index = 8; index < 16; index++) {
            leastSignificantBits = (leastSignificantBits << 8) | (bytes[index] & 0xFF);
        }

        return new UUID(mostSignificantBits, leastSignificantBits);
    }

}
