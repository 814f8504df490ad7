package ai.telneren.philter.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads numeric settings from environment variables.
 */
public final class EnvUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnvUtils.class);

    private EnvUtils() {
    }

    /**
     * @return the variable as an int, or {@code defaultValue} when it is unset, blank or not a number
     */
    public static int getInt(final String name, final int defaultValue) {
        // Read as a long first so an int overflow is caught instead of wrapped: 3000000000 is
        // logged and replaced by the default.
        final long value = getLong(name, defaultValue);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            LOGGER.warn("{} is out of range; using {}.", name, defaultValue);
            return defaultValue;
        }
        return (int) value;
    }

    /**
     * @return the variable as a long, or {@code defaultValue} when it is unset, blank or not a number
     */
    public static long getLong(final String name, final long defaultValue) {
        final String value = System.getenv(name);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed; a fraction such as 1.5, or a value beyond the long
            // range, falls back to the default.
            return Long.parseLong(value.trim());
        } catch (final NumberFormatException ex) {
            LOGGER.warn("{} is not a whole number; using {}.", name, defaultValue);
            return defaultValue;
        }
    }

}
