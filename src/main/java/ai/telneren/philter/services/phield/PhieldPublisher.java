package ai.telneren.philter.services.phield;

import java.util.Locale;

/**
 * Sends PII counts to Phield.
 */
public final class PhieldPublisher {

    private PhieldPublisher() {
    }

    /**
     * Whether sending to this URL would carry the API key unencrypted: an API key is set and the
     * URL is plain http.
     *
     * @param url    The Phield URL.
     * @param apiKey The Phield API key.
     * @return {@code true} when the key would be sent in the clear.
     */
    public static boolean sendsApiKeyInTheClear(final String url, final String apiKey) {
        // With no key there is nothing to expose, and a null URL sends nothing, so both cases give
        // false.
        if (apiKey == null || apiKey.isBlank() || url == null) {
            return false;
        }
        return url.trim().toLowerCase(Locale.ROOT).startsWith("http://");
    }

}
