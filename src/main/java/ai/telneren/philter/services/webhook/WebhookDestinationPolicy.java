package ai.telneren.philter.services.webhook;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Rules for the webhook destinations an administrator allows.
 */
public final class WebhookDestinationPolicy {

    /**
     * Allowlist entries are separated by commas, whitespace, or both.
     */
    private static final Pattern SEPARATOR = Pattern.compile("[,\\s]+");

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");

    /**
     * The characters an IPv6 literal may hold (an IPv4 tail included).
     */
    private static final Pattern IPV6_CHARACTERS = Pattern.compile("[0-9a-fA-F:.]+");

    /**
     * A label has 1 to 63 characters: letters, digits and hyphens, never starting or ending with a
     * hyphen.
     */
    private static final Pattern HOSTNAME_LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    private static final Pattern DIGITS = Pattern.compile("[0-9]+");

    private WebhookDestinationPolicy() {
    }

    /**
     * Finds the first allowlist entry that is not a hostname, an IP address or a CIDR range.
     *
     * @param allowlist The allowlist, entries separated by commas or whitespace.
     * @return The first invalid entry, trimmed, or {@code null} when every entry is valid or the
     * list is null or blank.
     */
    public static String invalidEntry(final String allowlist) {

        if (allowlist == null || allowlist.isBlank()) {
            return null;
        }

        // After trim, a leading comma still gives an empty first entry. Empty entries are skipped
        // below, not reported.
        for (final String entry : SEPARATOR.split(allowlist.trim())) {
            if (!entry.isEmpty() && !isHostname(entry) && !isIpAddress(entry) && !isCidrRange(entry)) {
                return entry;
            }
        }

        return null;

    }

    private static boolean isCidrRange(final String entry) {

        final int slash = entry.indexOf('/');

        if (slash < 0 || slash != entry.lastIndexOf('/')) {
            return false;
        }

        final String address = entry.substring(0, slash);
        final String prefix = entry.substring(slash + 1);

        // The length limit keeps parseInt from overflowing. Leading zeros pass, so "/024" counts
        // as 24.
        if (!DIGITS.matcher(prefix).matches() || prefix.length() > 3) {
            return false;
        }

        final int bits = Integer.parseInt(prefix);

        if (IPV4.matcher(address).matches()) {
            return bits <= 32;
        }

        return isIpv6(address) && bits <= 128;

    }

    private static boolean isIpAddress(final String entry) {
        return IPV4.matcher(entry).matches() || isIpv6(entry);
    }

    private static boolean isIpv6(final String entry) {
        // Only a string of IPv6 characters with a colon reaches InetAddress, which parses such a
        // literal without a DNS lookup.
        if (!entry.contains(":") || !IPV6_CHARACTERS.matcher(entry).matches()) {
            return false;
        }
        try {
            InetAddress.getByName(entry);
            return true;
        } catch (final UnknownHostException e) {
            return false;
        }
    }

    private static boolean isHostname(final String entry) {

        // One trailing dot, as in the fully qualified form, is allowed. In "a..", the second dot
        // is kept, so the empty label it leaves fails below.
        final String name = entry.endsWith(".") ? entry.substring(0, entry.length() - 1) : entry;

        // 253 characters is the longest hostname DNS allows.
        if (name.isEmpty() || name.length() > 253) {
            return false;
        }

        // The -1 limit keeps empty labels, so ".a" and "a..b" fail instead of losing their empty
        // labels.
        final String[] labels = name.split("\\.", -1);

        for (final String label : labels) {
            if (!HOSTNAME_LABEL.matcher(label).matches()) {
                return false;
            }
        }

        // An all-digit last label would make it an IP address, which isIpAddress judges.
        return !DIGITS.matcher(labels[labels.length - 1]).matches();

    }

}
