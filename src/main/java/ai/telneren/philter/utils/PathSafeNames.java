package ai.telneren.philter.utils;

/**
 * Checks user-supplied names that may end up in a path or a URL.
 */
public final class PathSafeNames {

    private PathSafeNames() {
    }

    /**
     * Whether a name is safe in a path: it holds none of {@code / \ ; %} and no control
     * characters, and is not {@code .} or {@code ..}.
     *
     * @param name The name.
     * @return {@code false} for a null name or one that is not safe.
     */
    public static boolean isPathSafe(final String name) {

        // Only the bare dot names are refused; a name that merely contains dots, such as a..b,
        // passes.
        if (name == null || name.equals(".") || name.equals("..")) {
            return false;
        }

        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (c == '/' || c == '\\' || c == ';' || c == '%' || Character.isISOControl(c)) {
                return false;
            }
        }

        // An empty name holds no refused character and so passes.
        return true;

    }

}
