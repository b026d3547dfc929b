package net.lanvetix.download_manager.model.part;

/**
 * Holds two independent nullable flags. Both stay null until set, so a caller that unboxes
 * getReady() or getActive() must check for null first.
 */
public class BooleanPair {

    private Boolean ready;
    private Boolean active;

    /**
     * Gets Active.
     *
     * @return active as {@link Boolean}
     */
    public Boolean getActive() {
        return active;
    }

    /**
     * Gets Ready.
     *
     * @return ready as {@link Boolean}
     */
    public Boolean getReady() {
        return ready;
    }

    /**
     * Sets Active.
     *
     * @param active as {@link Boolean}
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Sets Ready.
     *
     * @param ready as {@link Boolean}
     */
    public void setReady(Boolean ready) {
        this.ready = ready;
    }

}
