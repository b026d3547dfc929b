package net.lanvetix.download_manager.model.meta;

import java.util.List;

/**
 * The ping settings ("ping"): the KeyValueLabel targets and whether to ping at all (enabled), the
 * gateway and the DNS servers. Flags and targets all start null.
 */
public class ItemGroup {
    private Boolean dns;
    private Boolean gateway;

    private Boolean open;
    private Boolean enabled;
    /**
     * Null, not empty, until setTargets is called. Check before iterating.
     */
    private List<KeyValueLabel> targets = null;
    /**
     * Sets Targets.
     *
     * @param targets to set as {@link List<KeyValueLabel>}
     */
    public void setTargets(List<KeyValueLabel> targets) {
        // Stores the caller's list reference. Later changes to that list are visible through
        // getTargets.
        this.targets = targets;
    }
    /**
     * Gets Enabled: whether pinging is enabled.
     *
     * @return value of enabled as {@link Boolean}
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets Dns.
     *
     * @return value of dns as {@link Boolean}
     */
    public Boolean isDns() {
        return dns;
    }

    /**
     * Gets Gateway.
     *
     * @return value of gateway as {@link Boolean}
     */
    public Boolean isGateway() {
        return gateway;
    }

    /**
     * Gets Targets.
     *
     * @return value of targets as {@link List<KeyValueLabel>}
     */
    public List<KeyValueLabel> getTargets() {
        return targets;
    }

    /**
     * Gets Open.
     *
     * @return value of open as {@link Boolean}
     */
    public Boolean isOpen() {
        return open;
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
     * Sets Dns.
     *
     * @param dns to set as {@link Boolean}
     */
    public void setDns(Boolean dns) {
        this.dns = dns;
    }

    /**
     * Sets Gateway.
     *
     * @param gateway to set as {@link Boolean}
     */
    public void setGateway(Boolean gateway) {
        this.gateway = gateway;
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
