package net.lanvetix.download_manager.model.meta;

/**
 * One ping target: its name, type and IP. All three are null until set, and none is checked.
 */
public class KeyValueLabel {
    private String name;
    private String type;
    private String ip;
    /**
     * Gets Ip.
     *
     * @return ip as {@link String}
     */
    public String getIp() {
        return ip;
    }

    /**
     * Gets Name.
     *
     * @return name as {@link String}
     */
    public String getName() {
        return name;
    }

    /**
     * Gets Type.
     *
     * @return type as {@link String}
     */
    public String getType() {
        return type;
    }

    /**
     * Sets Ip.
     *
     * @param ip to set as {@link String}
     */
    public void setIp(String ip) {
        this.ip = ip;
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
     * Sets Type.
     *
     * @param type to set as {@link String}
     */
    public void setType(String type) {
        this.type = type;
    }

}
