package net.lanvetix.download_manager.model.part;

/**
 * One keyed record with a string value, a count and two flags. The key is not checked for null or
 * uniqueness here.
 */
public class RecordInfo {

    private String key;
    private String value;
    /**
     * Boxed Integer, null until set. It is only changed through setCount and is never incremented
     * here.
     */
    private Integer count;
    private Boolean deleted;
    private Boolean valid;
    /**
     * Gets Count.
     *
     * @return value of count as {@link Integer}
     */
    public Integer getCount() {
        return count;
    }

    /**
     * Gets Value.
     *
     * @return value of value as {@link String}
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets Key.
     *
     * @return value of key as {@link String}
     */
    public String getKey() {
        return key;
    }

    
    public Boolean isValid() {
        return valid;
    }

    
    /**
     * deleted and valid are independent. A record can be both deleted and valid.
     */
    public Boolean isDeleted() {
        return deleted;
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
     * Sets Value.
     *
     * @param value to set as {@link String}
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Sets Key.
     *
     * @param key to set as {@link String}
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Sets Valid.
     *
     * @param valid to set as {@link Boolean}
     */
    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    /**
     * Sets Deleted.
     *
     * @param deleted to set as {@link Boolean}
     */
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

}
