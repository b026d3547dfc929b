package net.lanvetix.download_manager.model.part;

/**
 * Holds a numeric code with reason and text strings and a success flag. Nothing keeps success
 * consistent with code.
 */
public class StatusInfo {

    /**
     * Boxed Integer, null until set. Assigning getCode() to an int throws NullPointerException in
     * that case.
     */
    private Integer code;
    private String reason;
    private String text;
    private Boolean success;
    /**
     * Gets Text.
     *
     * @return value of text as {@link String}
     */
    public String getText() {
        return text;
    }

    /**
     * Gets Code.
     *
     * @return code as {@link Integer}
     */
    public Integer getCode() {
        return code;
    }

    /**
     * Gets Reason.
     *
     * @return value of reason as {@link String}
     */
    public String getReason() {
        return reason;
    }

    
    /**
     * Null until set. It is not computed from code.
     */
    public Boolean isSuccess() {
        return success;
    }

    /**
     * Sets Text.
     *
     * @param text to set as {@link String}
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets Code.
     *
     * @param code to set as {@link Integer}
     */
    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * Sets Reason.
     *
     * @param reason to set as {@link String}
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Sets Success.
     *
     * @param success to set as {@link Boolean}
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

}
