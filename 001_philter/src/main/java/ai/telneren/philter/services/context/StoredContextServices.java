package ai.telneren.philter.services.context;

import ai.telneren.philter.data.services.ContextEntryDataService;

/**
 * {@link ContextServices} kept in the context entry store, which holds each token only as its
 * hash.
 */
public class StoredContextServices implements ContextServices {

    private final ContextEntryDataService contextEntryDataService;

    public StoredContextServices(final ContextEntryDataService contextEntryDataService) {
        this.contextEntryDataService = contextEntryDataService;
    }

    @Override
    public boolean containsToken(final String userId, final String contextName, final String token) {
        return contextEntryDataService.containsToken(userId, contextName, token);
    }

    @Override
    public String getReplacement(final String userId, final String contextName, final String token) {
        return contextEntryDataService.getReplacement(userId, contextName, token);
    }

    @Override
    public void putReplacement(final String userId, final String contextName, final String token,
                               final String replacement, final String filterType) {
        contextEntryDataService.putReplacement(userId, contextName, token, replacement, filterType);
    }

}
