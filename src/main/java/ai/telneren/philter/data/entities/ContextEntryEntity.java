/*
 * A mutable record for one token within a user's named context. It holds the hash that identifies
 * the token, the replacement text, whether that replacement is a UUID, a read counter, a timestamp
 * and a filter type. There are only getters and setters, with no logic of their own.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * One token's replacement in a context. The token itself is kept only as a hash.
 */
public class ContextEntryEntity {

    private String id;
    private String userId;
    private String contextName;
    /**
     * Matching a token against this field means hashing it the same way the entry was written.
     */
    private String tokenHash;
    private String replacement;
    /**
     * This only flags the kind of replacement. The setter does not check that the replacement text
     * really is a UUID.
     */
    private boolean replacementUuid;
    /**
     * A Long rather than a long, so a count that was never stored reads as null rather than 0.
     * Code that adds to it needs a null check first.
     */
    private Long reads;
    private Date timestamp;
    private String filterType;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(final String contextName) {
        this.contextName = contextName;
    }

    public String getTokenHash() {
        return tokenHash;
    }

    public void setTokenHash(final String tokenHash) {
        this.tokenHash = tokenHash;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(final String replacement) {
        this.replacement = replacement;
    }

    public boolean isReplacementUuid() {
        return replacementUuid;
    }

    public void setReplacementUuid(final boolean replacementUuid) {
        this.replacementUuid = replacementUuid;
    }

    public Long getReads() {
        return reads;
    }

    public void setReads(final Long reads) {
        this.reads = reads;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(final String filterType) {
        this.filterType = filterType;
    }

}
