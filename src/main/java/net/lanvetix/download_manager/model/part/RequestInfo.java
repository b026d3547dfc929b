package net.lanvetix.download_manager.model.part;

/**
 * Holds one request: method, uri, referrer, a retry flag and an auth value. All fields are null
 * until their setters run.
 */
public class RequestInfo {
    private Boolean retry;
    private String method;
    private String uri;
    private String referrer;
    /**
     * auth is typed ErrorInfo, so it holds a fatal flag, a summary and a detail. It is null until
     * setAuth is called.
     */
    private ErrorInfo auth;
    /**
     * Gets Auth.
     *
     * @return auth as {@link ErrorInfo}
     */
    public ErrorInfo getAuth() {
        return auth;
    }

    /**
     * Gets Referrer.
     *
     * @return value of referrer as {@link String}
     */
    public String getReferrer() {
        return referrer;
    }

    
    /**
     * Null until setRetry is called. Check before unboxing.
     */
    public Boolean isRetry() {
        return retry;
    }

    /**
     * Gets Method.
     *
     * @return value of method as {@link String}
     */
    public String getMethod() {
        return method;
    }

    /**
     * Gets Uri.
     *
     * @return value of uri as {@link String}
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets Auth.
     *
     * @param auth to set as {@link ErrorInfo}
     */
    public void setAuth(ErrorInfo auth) {
        this.auth = auth;
    }

    /**
     * Sets Referrer.
     *
     * @param referrer to set as {@link String}
     */
    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /**
     * Sets Retry.
     *
     * @param retry to set as {@link Boolean}
     */
    public void setRetry(Boolean retry) {
        this.retry = retry;
    }

    /**
     * Sets Method.
     *
     * @param method to set as {@link String}
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Sets Uri.
     *
     * @param uri to set as {@link String}
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

}
