package net.lanvetix.download_manager.model.part;

import java.util.List;

/**
 * Plain holder for one response: status flags, message, body, request location parts, content
 * type, headers and cookies. No field is derived from another. Host, path and protocol are kept
 * separately and are never split from or joined into a URL here.
 */
public class ResponseData {

    private Boolean ok;
    private Boolean finished;
    private String message;
    private String body;
    private Boolean secure;
    private String host;
    private String path;
    private String protocol;
    private String contentType;
    private Boolean cached;
    /**
     * Headers and cookies start as null, not as empty lists. Check for null before iterating or
     * calling size().
     */
    private List<String> headers = null;
    private List<String> cookies = null;
    /**
     * Gets Finished.
     *
     * @return finished as {@link Boolean}
     */
    public Boolean getFinished() {
        return finished;
    }

    /**
     * Gets Message.
     *
     * @return value of message as {@link String}
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets Cookies.
     *
     * @return value of cookies as {@link List<String>}
     */
    public List<String> getCookies() {
        // Returns the stored list itself, so adding to or removing from it changes this object's
        // cookies.
        return cookies;
    }

    /**
     * Gets Headers.
     *
     * @return value of headers as {@link List<String>}
     */
    public List<String> getHeaders() {
        return headers;
    }

    /**
     * Gets Body.
     *
     * @return value of body as {@link String}
     */
    public String getBody() {
        return body;
    }

    /**
     * Gets Content Type.
     *
     * @return value of contentType as {@link String}
     */
    public String getContentType() {
        return contentType;
    }

    
    /**
     * Boxed and null until set. Unboxing it in a condition throws NullPointerException.
     */
    public Boolean isCached() {
        return cached;
    }

    /**
     * Gets Path.
     *
     * @return value of path as {@link String}
     */
    public String getPath() {
        return path;
    }

    
    public Boolean isSecure() {
        return secure;
    }

    /**
     * Gets Host.
     *
     * @return value of host as {@link String}
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets Protocol.
     *
     * @return value of protocol as {@link String}
     */
    public String getProtocol() {
        return protocol;
    }

    
    /**
     * Null until set. ok and finished are independent, so a response can be finished without being
     * ok.
     */
    public Boolean isOk() {
        return ok;
    }

    /**
     * Sets Finished.
     *
     * @param finished to set as {@link Boolean}
     */
    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    /**
     * Sets Message.
     *
     * @param message to set as {@link String}
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets Cookies.
     *
     * @param cookies to set as {@link List <String>}
     */
    public void setCookies(List<String> cookies) {
        // Keeps the caller's list reference. Later changes to that list show up here, and null is
        // accepted.
        this.cookies = cookies;
    }

    /**
     * Sets Headers.
     *
     * @param headers to set as {@link List <String>}
     */
    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    /**
     * Sets Body.
     *
     * @param body to set as {@link String}
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Sets Content Type.
     *
     * @param contentType to set as {@link String}
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets Cached.
     *
     * @param cached to set as {@link Boolean}
     */
    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    /**
     * Sets Path.
     *
     * @param path to set as {@link String}
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Sets Secure.
     *
     * @param secure to set as {@link Boolean}
     */
    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    /**
     * Sets Host.
     *
     * @param host to set as {@link String}
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets Protocol.
     *
     * @param protocol to set as {@link String}
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Sets Ok.
     *
     * @param ok to set as {@link Boolean}
     */
    public void setOk(Boolean ok) {
        this.ok = ok;
    }

}
