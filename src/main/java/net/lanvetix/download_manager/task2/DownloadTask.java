package net.lanvetix.download_manager.task2;

public class DownloadTask {
     private String url;
     private String path;
     private int progress;

    public DownloadTask(String path, String url) {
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
