package net.lanvetix.download_manager.model.part;

public class LabelHolder {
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
     * Sets Label.
     *
     * @param label to set as {@link String}
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Accepts a flag and discards it. The argument is neither stored nor read.
     */
    public void acceptFlag(Boolean acceptFlag) {
    }
}
