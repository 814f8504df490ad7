package ai.telneren.philter.api.filters.size;

import java.util.Set;

/**
 * Paths the size limiting filter treats specially.
 */
public final class FilterConstants {

    /**
     * The endpoints that take documents, whose POST bodies get the larger limit. Paths are as
     * RequestPaths gives them.
     */
    public static final Set<String> DOCUMENT_ENDPOINTS = Set.of("/api/documents");

    /**
     * A holder of constants only; Set.of makes DOCUMENT_ENDPOINTS immutable.
     */
    private FilterConstants() {
    }

}
