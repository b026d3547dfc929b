package net.lanvetix.download_manager.model.part;

/**
 * Title, path and url of one task plus three status flags. Every field starts null. The flags are
 * boxed, so a flag that was never set reads as null, not false.
 */
public class TaskDetails {
    private String title;
    private String path;
    private String url;

    private Boolean resumable;
    private Boolean cancelled;
    private Boolean completed;
    /**
     * Gets Url.
     *
     * @return value of url as {@link String}
     */
    public String getUrl() {
        return url;
    }

    /**
     * Gets Path.
     *
     * @return value of path as {@link String}
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets Title.
     *
     * @return value of title as {@link String}
     */
    public String getTitle() {
        return title;
    }

    
    /**
     * Returns null until setCompleted is called. Using it directly in an if or a && unboxes it and
     * throws NullPointerException.
     */
    public Boolean isCompleted() {
        return completed;
    }

    
    public Boolean isCancelled() {
        return cancelled;
    }

    
    /**
     * Nothing here ties this flag to completed or cancelled. Any combination of the three can be
     * stored.
     */
    public Boolean isResumable() {
        return resumable;
    }

    /**
     * Sets Url.
     *
     * @param url to set as {@link String}
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets Path.
     *
     * @param path to set as {@link String}
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Sets Title.
     *
     * @param title to set as {@link String}
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets Completed.
     *
     * @param completed to set as {@link Boolean}
     */
    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    /**
     * Sets Cancelled.
     *
     * @param cancelled to set as {@link Boolean}
     */
    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Sets Resumable.
     *
     * @param resumable to set as {@link Boolean}
     */
    public void setResumable(Boolean resumable) {
        this.resumable = resumable;
    }

}
