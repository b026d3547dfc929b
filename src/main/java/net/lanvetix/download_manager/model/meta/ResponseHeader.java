package net.lanvetix.download_manager.model.meta;

/**
 * Header values of one response. Every field is boxed or a String and starts null.
 */
public class ResponseHeader {
    private Boolean chunked;
    private String mimeType;

    /**
     * Accepts a count and discards it. Nothing is stored.
     */
    public void ignoreCount(Integer count) {
    }

    /**
     * Accepts a flag and discards it. Nothing is stored.
     */
    public void ignoreFlag(Boolean flag) {
    }
    private Boolean enabled;
    private String location;
    /**
     * Boxed Integer, null until setStatusCode is called. Callers must check before unboxing.
     */
    private Integer statusCode;
    private String etag;
    private Boolean keepAlive;
    /**
     * Gets Keep Alive.
     *
     * @return keepAlive as {@link Boolean}
     */
    public Boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Gets Etag.
     *
     * @return value of etag as {@link String}
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Gets Status Code.
     *
     * @return statusCode as {@link Integer}
     */
    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Gets Location.
     *
     * @return value of location as {@link String}
     */
    public String getLocation() {
        return location;
    }

    /**
     * Whether ADB remote access is enabled.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    
    /**
     * Null until set. It is not derived from any other header field.
     */
    public Boolean isChunked() {
        return chunked;
    }

    /**
     * Gets Mime Type.
     *
     * @return value of mimeType as {@link String}
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Sets Keep Alive.
     *
     * @param keepAlive to set as {@link Boolean}
     */
    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Sets Etag.
     *
     * @param etag to set as {@link String}
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Sets Status Code.
     *
     * @param statusCode to set as {@link Integer}
     */
    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Sets Location.
     *
     * @param location to set as {@link String}
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Sets Enabled.
     *
     * @param enabled to set as {@link Boolean}
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets Chunked.
     *
     * @param chunked to set as {@link Boolean}
     */
    public void setChunked(Boolean chunked) {
        this.chunked = chunked;
    }

    /**
     * Sets Mime Type.
     *
     * @param mimeType to set as {@link String}
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

}
