package net.lanvetix.download_manager.model.meta;

/**
 * Key, value and label of one item. All three are null until set, and none is checked.
 */
public class KeyValueLabel {
    private String key;
    private String value;
    private String label;
    /**
     * Gets Label.
     *
     * @return label as {@link String}
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets Key.
     *
     * @return key as {@link String}
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets Value.
     *
     * @return value as {@link String}
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets Label.
     *
     * @param label to set as {@link String}
     */
    public void setLabel(String label) {
        this.label = label;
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
     * Sets Value.
     *
     * @param value to set as {@link String}
     */
    public void setValue(String value) {
        this.value = value;
    }

}
