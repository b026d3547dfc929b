package net.lanvetix.download_manager.model.part;

/**
 * State of one session: endpoint, token, three status flags and two nested flag holders. All
 * fields start null, including credentials and flags.
 */
public class SessionInfo {

    private String endpoint;
    private String token;
    private Boolean active;

    /**
     * active, connected and idle are set separately. No combination is rejected, so a session can
     * read connected and idle at once.
     */
    private Boolean connected;
    private Boolean idle;
    /**
     * Nested holders are null until set. Callers must null-check before reading their flags.
     */
    private BooleanPair credentials;
    private FlagSet flags;
    /**
     * Gets Endpoint.
     *
     * @return value of endpoint as {@link String}
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Gets Credentials.
     *
     * @return credentials as {@link BooleanPair}
     */
    public BooleanPair getCredentials() {
        // Returns the stored BooleanPair itself. Calling its setters changes this session's
        // credentials.
        return credentials;
    }

    
    public Boolean isActive() {
        return active;
    }

    /**
     * Gets Token.
     *
     * @return value of token as {@link String}
     */
    public String getToken() {
        return token;
    }

    
    public Boolean isConnected() {
        return connected;
    }

    
    public Boolean isIdle() {
        return idle;
    }

    /**
     * Gets Flags.
     *
     * @return flags as {@link FlagSet}
     */
    public FlagSet getFlags() {
        // Returns the stored FlagSet itself, or null when never set.
        return flags;
    }

    /**
     * Sets Endpoint.
     *
     * @param endpoint to set as {@link String}
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Sets Credentials.
     *
     * @param credentials to set as {@link BooleanPair}
     */
    public void setCredentials(BooleanPair credentials) {
        this.credentials = credentials;
    }

    /**
     * Sets Active.
     *
     * @param active to set as {@link Boolean}
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Sets Token.
     *
     * @param token to set as {@link String}
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Sets Connected.
     *
     * @param connected to set as {@link Boolean}
     */
    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    /**
     * Sets Idle.
     *
     * @param idle to set as {@link Boolean}
     */
    public void setIdle(Boolean idle) {
        this.idle = idle;
    }

    /**
     * Sets Flags.
     *
     * @param flags to set as {@link FlagSet}
     */
    public void setFlags(FlagSet flags) {
        this.flags = flags;
    }

}
