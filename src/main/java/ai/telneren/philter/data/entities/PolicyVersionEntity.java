/*
 * A mutable record of one captured policy revision. It holds the owner and policy name, the
 * revision number, the content and its hash, when it was captured, by whom, and whether it was
 * applied. It has only getters and setters, so it neither computes contentHash from policy nor
 * checks that the two match.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A captured revision of a policy.
 */
public class PolicyVersionEntity {

    private String id;
    private String userId;
    private String name;
    /**
     * A primitive int, 0 until set. Nothing here keeps revisions unique for a given user and
     * policy name.
     */
    private int revision;
    private String contentHash;
    private String policy;
    /**
     * Stays null until set. It is not stamped automatically when the object is built.
     */
    private Date capturedTimestamp;
    private String authorId;
    /**
     * A plain flag, false until set. Nothing here limits how many versions of one policy are
     * marked applied.
     */
    private boolean applied;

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

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(final int revision) {
        this.revision = revision;
    }

    public String getContentHash() {
        return contentHash;
    }

    public void setContentHash(final String contentHash) {
        this.contentHash = contentHash;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(final String policy) {
        this.policy = policy;
    }

    public Date getCapturedTimestamp() {
        return capturedTimestamp;
    }

    public void setCapturedTimestamp(final Date capturedTimestamp) {
        this.capturedTimestamp = capturedTimestamp;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(final String authorId) {
        this.authorId = authorId;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(final boolean applied) {
        this.applied = applied;
    }

}
