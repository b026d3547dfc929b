package net.lanvetix.download_manager.model.part;

/**
 * Three independent nullable flags. Each reads null until its setter runs, and none affects the
 * others.
 */
public class FlagSet {
    private Boolean locked;
    private Boolean hidden;
    private Boolean pinned;
    /**
     * Gets Locked.
     *
     * @return value of locked as {@link Boolean}
     */
    public Boolean isLocked() {
        return locked;
    }

    /**
     * Gets Hidden.
     *
     * @return value of hidden as {@link Boolean}
     */
    public Boolean isHidden() {
        return hidden;
    }

    /**
     * Gets Pinned.
     *
     * @return value of pinned as {@link Boolean}
     */
    public Boolean isPinned() {
        // Returns null, not false, when pinned was never set.
        return pinned;
    }

    /**
     * Sets Locked.
     *
     * @param locked to set as {@link Boolean}
     */
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    /**
     * Sets Hidden.
     *
     * @param hidden to set as {@link Boolean}
     */
    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Sets Pinned.
     *
     * @param pinned to set as {@link Boolean}
     */
    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

}
