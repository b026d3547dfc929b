package net.lanvetix.download_manager.model.part;

/**
 * Four nullable flags stored separately. Setting favorite does not change starred, and archived
 * does not change muted.
 */
public class FavoriteFlags {

    private Boolean starred;
    private Boolean archived;
    private Boolean muted;
    private Boolean favorite;
    /**
     * Gets Muted.
     *
     * @return muted as {@link Boolean}
     */
    public Boolean isMuted() {
        // Boxed and null until set. Unboxing without a check throws NullPointerException.
        return muted;
    }

    /**
     * Gets Starred.
     *
     * @return starred as {@link Boolean}
     */
    public Boolean isStarred() {
        return starred;
    }

    /**
     * Gets Archived.
     *
     * @return archived as {@link Boolean}
     */
    public Boolean isArchived() {
        return archived;
    }

    /**
     * Gets Favorite.
     *
     * @return favorite as {@link Boolean}
     */
    public Boolean isFavorite() {
        return favorite;
    }

    /**
     * Sets Muted.
     *
     * @param muted to set as {@link Boolean}
     */
    public void setMuted(Boolean muted) {
        this.muted = muted;
    }

    /**
     * Sets Starred.
     *
     * @param starred to set as {@link Boolean}
     */
    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    /**
     * Sets Archived.
     *
     * @param archived to set as {@link Boolean}
     */
    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    /**
     * Sets Favorite.
     *
     * @param favorite to set as {@link Boolean}
     */
    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

}
