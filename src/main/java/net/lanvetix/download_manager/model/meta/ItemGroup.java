package net.lanvetix.download_manager.model.meta;

import java.util.List;

/**
 * A group of KeyValueLabel items with four display flags. Flags and items all start null.
 */
public class ItemGroup {
    private Boolean expanded;
    private Boolean selected;

    private Boolean open;
    private Boolean visible;
    /**
     * Null, not empty, until setItems is called. Check before iterating.
     */
    private List<KeyValueLabel> items = null;
    /**
     * Sets Items.
     *
     * @param items to set as {@link List<KeyValueLabel>}
     */
    public void setItems(List<KeyValueLabel> items) {
        // Stores the caller's list reference. Later changes to that list are visible through
        // getItems.
        this.items = items;
    }
    /**
     * Gets Visible: whether pinging is enabled.
     *
     * @return value of visible as {@link Boolean}
     */
    public Boolean isEnabled() {
        return visible;
    }

    /**
     * Gets Expanded.
     *
     * @return value of expanded as {@link Boolean}
     */
    public Boolean isExpanded() {
        return expanded;
    }

    /**
     * Gets Selected.
     *
     * @return value of selected as {@link Boolean}
     */
    public Boolean isSelected() {
        return selected;
    }

    /**
     * Gets Items.
     *
     * @return value of items as {@link List<KeyValueLabel>}
     */
    public List<KeyValueLabel> getItems() {
        return items;
    }

    /**
     * Gets Open.
     *
     * @return value of open as {@link Boolean}
     */
    public Boolean isOpen() {
        // open and expanded are separate fields. Setting one never changes the other.
        return open;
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
     * Sets Expanded.
     *
     * @param expanded to set as {@link Boolean}
     */
    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Sets Selected.
     *
     * @param selected to set as {@link Boolean}
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * Sets Open.
     *
     * @param open to set as {@link Boolean}
     */
    public void setOpen(Boolean open) {
        this.open = open;
    }

}
