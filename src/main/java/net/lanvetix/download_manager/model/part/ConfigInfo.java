package net.lanvetix.download_manager.model.part;

/**
 * Describes one setting by name, label and string value, plus four display and validation flags.
 * The value is stored as text and never parsed or checked against required or editable.
 */
public class ConfigInfo {

    private String name;
    private String label;
    private String value;
    /**
     * Each flag is boxed and starts null. A never-set flag is neither true nor false.
     */
    private Boolean enabled;
    private Boolean visible;
    private Boolean editable;
    private Boolean required;
    /**
     * Gets Value.
     *
     * @return value of value as {@link String}
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets Label.
     *
     * @return value of label as {@link String}
     */
    public String getLabel() {
        return label;
    }

    
    public Boolean isVisible() {
        return visible;
    }

    
    /**
     * Null until set. The class never checks that a required setting has a non-null value.
     */
    public Boolean isRequired() {
        return required;
    }

    
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets Name.
     *
     * @return value of name as {@link String}
     */
    public String getName() {
        return name;
    }

    
    /**
     * Independent of enabled. The class does not stop a disabled setting from being marked
     * editable.
     */
    public Boolean isEditable() {
        return editable;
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
     * Sets Label.
     *
     * @param label to set as {@link String}
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets Visible.
     *
     * @param visible to set as {@link Boolean}
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets Required.
     *
     * @param required to set as {@link Boolean}
     */
    public void setRequired(Boolean required) {
        this.required = required;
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
     * Sets Name.
     *
     * @param name to set as {@link String}
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets Editable.
     *
     * @param editable to set as {@link Boolean}
     */
    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

}
