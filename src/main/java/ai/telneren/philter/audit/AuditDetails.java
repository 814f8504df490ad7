package ai.telneren.philter.audit;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Renders caller-supplied values for the details of an audit event. Details are written as
 * "name: value, name: value", so a value is quoted and escaped to keep it from posing as
 * another field or starting a new line.
 */
public final class AuditDetails {

    private AuditDetails() {
    }

    /**
     * Quotes a value, escaping backslashes, double quotes and control characters.
     * A null value is rendered as the bare word null, so it differs from the text "null".
     */
    public static String quote(final String value) {

        if (value == null) {
            return "null";
        }

        // Room for the value and both quotes; escapes grow the builder as needed.
        final StringBuilder quoted = new StringBuilder(value.length() + 2).append('"');

        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                // Escaping quotes and backslashes keeps a value from closing its own quotes: a"b
                // becomes "a\"b".
                case '"' -> quoted.append("\\\"");
                case '\\' -> quoted.append("\\\\");
                case '\n' -> quoted.append("\\n");
                case '\r' -> quoted.append("\\r");
                case '\t' -> quoted.append("\\t");
                default -> {
                    // Other control characters and the Unicode line and paragraph separators
                    // are written as four-digit unicode escapes.
                    if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
                        quoted.append(String.format("\\u%04x", (int) c));
                    } else {
                        quoted.append(c);
                    }
                }
            }
        }

        return quoted.append('"').toString();

    }

    /**
     * Quotes each value and joins them with ", ". An empty list gives an empty string.
     */
    public static String quoteAll(final List<String> values) {
        // A null list throws NullPointerException; a null element is rendered bare, so ["a", null]
        // gives "a", null.
        return values.stream().map(AuditDetails::quote).collect(Collectors.joining(", "));
    }

}
