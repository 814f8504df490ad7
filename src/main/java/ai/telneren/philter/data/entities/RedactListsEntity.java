/*
 * Holds one user's two term lists and their two revision counters as plain mutable state with no
 * logic of its own. Callers read or replace each list and each revision separately, and nothing
 * here ties a revision to changes in its list.
 */
package ai.telneren.philter.data.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's always-redact and never-redact term lists, each with its own revision.
 */
public class RedactListsEntity {

    private String id;
    private String userId;
    /**
     * Both lists start empty, so a new entity gives empty lists rather than null. The setters
     * store whatever they are given, null included.
     */
    private List<String> termsToAlwaysRedact = new ArrayList<>();
    private List<String> termsToNeverRedact = new ArrayList<>();
    /**
     * Both revisions start at 0, and only their setters change them.
     */
    private long alwaysRedactRevision;
    private long neverRedactRevision;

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

    /**
     * Returns the stored list itself, so adding to or removing from it changes this entity
     * directly.
     */
    public List<String> getTermsToAlwaysRedact() {
        return termsToAlwaysRedact;
    }

    public void setTermsToAlwaysRedact(final List<String> termsToAlwaysRedact) {
        this.termsToAlwaysRedact = termsToAlwaysRedact;
    }

    public List<String> getTermsToNeverRedact() {
        return termsToNeverRedact;
    }

    public void setTermsToNeverRedact(final List<String> termsToNeverRedact) {
        this.termsToNeverRedact = termsToNeverRedact;
    }

    public long getAlwaysRedactRevision() {
        return alwaysRedactRevision;
    }

    public void setAlwaysRedactRevision(final long alwaysRedactRevision) {
        this.alwaysRedactRevision = alwaysRedactRevision;
    }

    public long getNeverRedactRevision() {
        return neverRedactRevision;
    }

    public void setNeverRedactRevision(final long neverRedactRevision) {
        this.neverRedactRevision = neverRedactRevision;
    }

}
