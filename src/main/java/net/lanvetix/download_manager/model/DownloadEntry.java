package net.lanvetix.download_manager.model;

import java.io.Serializable;

/**
 * Holder for one file's data, Serializable so a parcelled DownloadBundle can carry it.
 * totalBytes is an Integer, so it may be null and cannot represent sizes above
 * Integer.MAX_VALUE.
 */
public class DownloadEntry implements Serializable {

    private String etag;
    private String url;
    private String fileName;
    private Integer totalBytes;
    private String filePath;

    public String getEtag() {
        return etag;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getTotalBytes() {
        return totalBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTotalBytes(Integer totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setRetryCount(Integer retryCount) {
    }

    public void setErrorMessage(String message) {
    }
}
