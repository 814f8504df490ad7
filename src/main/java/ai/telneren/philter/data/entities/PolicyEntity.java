/*
 * A mutable record of one user's named policy. It holds the content text, creation and last-update
 * times, two revision counters, notes, a description, a managed flag and an author id. It has only
 * getters and setters, so neither counter is ever advanced here and the content is never parsed or
 * validated.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A user's policy. The author id is not stored with the policy; it only feeds the version snapshot.
 */
public class PolicyEntity {

    private String id;
    private String userId;
    private String name;
    /**
     * The whole policy content is one string, kept exactly as given.
     */
    private String policy;
    private Date createdTimestamp;
    /**
     * revision is a primitive int, 0 until set. Nothing here requires it to rise, or ties it to
     * detailsRevision.
     */
    private int revision;
    private Date lastUpdatedTimestamp;
    private String notes;
    private String description;
    /**
     * A second, separate counter, also 0 until set. Changing the notes or description does not
     * move it unless the caller sets it.
     */
    private int detailsRevision;
    /**
     * A plain flag. No setter in this class refuses a change because it is true.
     */
    private boolean managed;
    /**
     * Has an ordinary getter and setter, and nothing in this class itself keeps it out of storage.
     */
    private String authorId;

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

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(final String policy) {
        this.policy = policy;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(final Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(final int revision) {
        this.revision = revision;
    }

    public Date getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(final Date lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public int getDetailsRevision() {
        return detailsRevision;
    }

    public void setDetailsRevision(final int detailsRevision) {
        this.detailsRevision = detailsRevision;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setManaged(final boolean managed) {
        this.managed = managed;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(final String authorId) {
        this.authorId = authorId;
    }

}
