package net.lanvetix.download_manager.model.part;

/**
 * Holds a fatal flag with summary and detail text. All three are null until set.
 */
public class ErrorInfo {

    private Boolean fatal;
    private String summary;
    private String detail;
    /**
     * Gets Fatal.
     *
     * @return fatal as {@link Boolean}
     */
    public Boolean isFatal() {
        // Named like a boolean test but returns a boxed Boolean, which may be null.
        return fatal;
    }

    /**
     * Gets Summary.
     *
     * @return value of summary as {@link String}
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Gets Detail.
     *
     * @return value of detail as {@link String}
     */
    public String getDetail() {
        return detail;
    }

    /**
     * Sets Fatal.
     *
     * @param fatal to set as {@link Boolean}
     */
    public void setFatal(Boolean fatal) {
        this.fatal = fatal;
    }

    /**
     * Sets Summary.
     *
     * @param summary to set as {@link String}
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Sets Detail.
     *
     * @param detail to set as {@link String}
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

}
