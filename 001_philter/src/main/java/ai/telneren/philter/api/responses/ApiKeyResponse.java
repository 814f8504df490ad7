package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * One API key in a listing. The key value itself is never listed; only its prefix.
 */
public class ApiKeyResponse {

    private final String id;
    private final String prefix;
    private final List<String> scopes;
    private final boolean session;
    private final Date timestamp;
    private final Date lastUsedAt;
    private final Date expiresAt;

    public ApiKeyResponse(final String id, final String prefix, final List<String> scopes, final boolean session,
                          final Date timestamp, final Date lastUsedAt, final Date expiresAt) {
        this.id = id;
        this.prefix = prefix;
        this.scopes = scopes;
        this.session = session;
        this.timestamp = timestamp;
        this.lastUsedAt = lastUsedAt;
        this.expiresAt = expiresAt;
    }

    public String getId() {
        return id;
    }

    @Schema(description = "The first characters of the key, enough to recognize it.")
    public String getPrefix() {
        return prefix;
    }

    public List<String> getScopes() {
        return scopes;
    }

    @Schema(description = "Whether this is a sign-in session key rather than a long-lived key.")
    public boolean isSession() {
        return session;
    }

    @Schema(description = "When the key was created.")
    public Date getTimestamp() {
        return timestamp;
    }

    @Schema(description = "When the key was last used, if recorded.", nullable = true)
    public Date getLastUsedAt() {
        return lastUsedAt;
    }

    @Schema(description = "When the key stops working. Absent for a key that does not expire.", nullable = true)
    public Date getExpiresAt() {
        return expiresAt;
    }

}
