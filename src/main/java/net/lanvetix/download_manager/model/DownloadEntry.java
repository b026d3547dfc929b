/*
 * Plain mutable record of one package to download: its id, download URL, md5 value, version code
 * and version name, each stored as given.
 */
package net.lanvetix.download_manager.model;

import java.io.Serializable;

/**
 * One app of the configuration, Serializable so a parcelled DownloadBundle can carry it.
 * versionCode is an Integer, so it may be null.
 */
public class DownloadEntry implements Serializable {

    /**
     * Kept exactly as set; nothing here checks its format or compares it with any data.
     */
    private String md5;
    private String packageId;
    private String packageUrl;
    private Integer versionCode;
    private String versionName;

    public String getMd5() {
        return md5;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setRetryCount(Integer retryCount) {
    }

    public void setErrorMessage(String message) {
    }
}
