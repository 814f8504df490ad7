package ai.telneren.philter.services.context;

import ai.telneren.philter.data.services.ContextEntryDataService;

/**
 * {@link ContextServices} kept in the context entry store, which holds each token only as its
 * hash.
 */
public class StoredContextServices implements ContextServices {

    private final ContextEntryDataService contextEntryDataService;

    /**
     * The data service is only kept here; nothing is read from it on construction.
     */
    public StoredContextServices(final ContextEntryDataService contextEntryDataService) {
        this.contextEntryDataService = contextEntryDataService;
    }

}
