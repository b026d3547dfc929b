package net.lanvetix.download_manager.model.meta;

/**
 * The NTP settings ("ntp"): the server, the timeout in ms, whether the service runs (enabled) and
 * whether it uses NTP at all (useNtp).
 */
public class Counters {
    private Boolean useNtp;
    private String server;
    private Integer timeout;
    private Boolean enabled;
    /**
     * Gets Server.
     *
     * @return value of server as {@link String}
     */
    public String getServer() {
        return server;
    }

    /**
     * Gets Timeout.
     *
     * @return timeout as {@link Integer}
     */
    public Integer getTimeout() {
        // Null until setTimeout is called. There is no default of zero.
        return timeout;
    }

    /**
     * Gets Enabled: whether the NTP service runs.
     *
     * @return value of enabled as {@link Boolean}
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets UseNtp.
     *
     * @return value of useNtp as {@link Boolean}
     */
    public Boolean isUseNtp() {
        return useNtp;
    }

    /**
     * Sets Server.
     *
     * @param server to set as {@link String}
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Sets Timeout.
     *
     * @param timeout to set as {@link Integer}
     */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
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
     * Sets UseNtp.
     *
     * @param useNtp to set as {@link Boolean}
     */
    public void setUseNtp(Boolean useNtp) {
        this.useNtp = useNtp;
    }

}
