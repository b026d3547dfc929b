package net.lanvetix.download_manager.model.meta;

/**
 * Holds a tag, a count and two flags. Nothing here increments count or enforces locked.
 */
public class Counters {
    private Boolean locked;
    private String tag;
    private Integer count;
    private Boolean dirty;
    /**
     * Gets Tag.
     *
     * @return value of tag as {@link String}
     */
    public String getTag() {
        return tag;
    }

    /**
     * Gets Count.
     *
     * @return count as {@link Integer}
     */
    public Integer getCount() {
        // Null until setCount is called. There is no default of zero.
        return count;
    }

    /**
     * Gets Dirty: whether the NTP service runs.
     *
     * @return value of dirty as {@link Boolean}
     */
    public Boolean isEnabled() {
        return dirty;
    }

    /**
     * Gets Locked.
     *
     * @return value of locked as {@link Boolean}
     */
    public Boolean isLocked() {
        return locked;
    }

    /**
     * Sets Tag.
     *
     * @param tag to set as {@link String}
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Sets Count.
     *
     * @param count to set as {@link Integer}
     */
    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Sets Dirty.
     *
     * @param dirty to set as {@link Boolean}
     */
    public void setDirty(Boolean dirty) {
        // Setting dirty is not blocked while locked is true.
        this.dirty = dirty;
    }

    /**
     * Sets Locked.
     *
     * @param locked to set as {@link Boolean}
     */
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

}
