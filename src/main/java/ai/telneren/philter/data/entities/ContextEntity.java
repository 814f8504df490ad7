/*
 * A mutable record of one named context that a user owns. It holds a size cap, disambiguation and
 * ledger switches with a free-text disambiguation scope, an optional slot, a time-to-live in hours
 * and a timestamp. It has only getters and setters, so maxSize and ttlInHours are stored here but
 * never enforced.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A user's named context and its settings.
 */
public class ContextEntity {

    private String id;
    private String userId;
    /**
     * ContextEntryEntity carries its own userId and contextName. Changing the name here does
     * nothing to those entries.
     */
    private String contextName;
    /**
     * maxSize and ttlInHours are primitive ints: both read as 0 when never set, and neither setter
     * checks its range.
     */
    private int maxSize;
    private boolean disambiguation;
    /**
     * Kept as free text even while disambiguation is false. Nothing here ties the two fields
     * together.
     */
    private String disambiguationScope;
    private boolean ledger;
    /**
     * An Integer rather than an int, so unlike the other numeric fields a context can have no slot
     * at all (null).
     */
    private Integer slot;
    private int ttlInHours;
    private Date timestamp;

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

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(final int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isDisambiguation() {
        return disambiguation;
    }

    public void setDisambiguation(final boolean disambiguation) {
        this.disambiguation = disambiguation;
    }

    public String getDisambiguationScope() {
        return disambiguationScope;
    }

    public void setDisambiguationScope(final String disambiguationScope) {
        this.disambiguationScope = disambiguationScope;
    }

    public boolean isLedger() {
        return ledger;
    }

    public void setLedger(final boolean ledger) {
        this.ledger = ledger;
    }

    public Integer getSlot() {
        return slot;
    }

    public void setSlot(final Integer slot) {
        this.slot = slot;
    }

    public int getTtlInHours() {
        return ttlInHours;
    }

    public void setTtlInHours(final int ttlInHours) {
        this.ttlInHours = ttlInHours;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

}
