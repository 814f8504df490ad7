/*
 * Holds one vector hash record for a user and context as a mutable bean, together with the vector
 * size and filter type that go with it.
 */
package ai.telneren.philter.data.entities;

import ai.telneren.phileas.model.filtering.Span;

/**
 * One generalized vector hash stored for a user's context. The span is not stored.
 */
public class VectorEntity {

    private String userId;
    private String context;
    /**
     * Defaults to 0.0 when never set, and vectorSize defaults to 0.
     */
    private double hash;
    private int vectorSize;
    private String filterType;
    /**
     * The span has a setter but no getter, so a value set here cannot be read back through this
     * class.
     */
    private Span span;

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getContext() {
        return context;
    }

    public void setContext(final String context) {
        this.context = context;
    }

    public double getHash() {
        return hash;
    }

    public void setHash(final double hash) {
        this.hash = hash;
    }

    public int getVectorSize() {
        return vectorSize;
    }

    public void setVectorSize(final int vectorSize) {
        this.vectorSize = vectorSize;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(final String filterType) {
        this.filterType = filterType;
    }

    public void setSpan(final Span span) {
        this.span = span;
    }

}
