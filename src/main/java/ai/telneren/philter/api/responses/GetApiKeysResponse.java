/*
 * One page of API keys together with a total count, both fixed at construction.
 */
package ai.telneren.philter.api.responses;

import java.util.List;

public class GetApiKeysResponse {

    private final List<ApiKeyResponse> apiKeys;
    /**
     * Stored separately from the list, so it need not equal the page's size.
     */
    private final long total;

    public GetApiKeysResponse(final List<ApiKeyResponse> apiKeys, final long total) {
        this.apiKeys = apiKeys;
        this.total = total;
    }

    public List<ApiKeyResponse> getApiKeys() {
        return apiKeys;
    }

    public long getTotal() {
        return total;
    }

}
