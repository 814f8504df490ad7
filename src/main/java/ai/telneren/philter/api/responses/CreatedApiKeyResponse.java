/*
 * Read-only result of creating an API key: its id, username, key value and scopes, all set once in
 * the constructor.
 */
package ai.telneren.philter.api.responses;

import java.util.List;

public class CreatedApiKeyResponse {

    private final String id;
    private final String username;
    private final String apiKey;
    /**
     * The list reference is kept as passed, so later changes to the caller's list show through
     * getScopes.
     */
    private final List<String> scopes;

    public CreatedApiKeyResponse(final String id, final String username, final String apiKey, final List<String> scopes) {
        this.id = id;
        this.username = username;
        this.apiKey = apiKey;
        this.scopes = scopes;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getApiKey() {
        return apiKey;
    }

    public List<String> getScopes() {
        return scopes;
    }

}
