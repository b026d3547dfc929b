package net.lanvetix.download_manager.request;

public class DownloadRequest {
     private String url;
     private String path;
     private int progress;

    public DownloadRequest(String url, String path) {
        this.path = path;
        this.url = url;
        this.progress = 0;
    }

    public String getUrl() {
        return url;
    }

    public int getProgress(){
        return progress;
    }

    public String getPath() {
        return path;
    }

    public void setProgress(int value) {
        this.progress = value;
    }

}
