/*
 * Carries a download's URL and target folder, plus the registry task id that
 * DownloadRequestExecute assigns.
 */
package net.lanvetix.download_manager.request;

public class DownloadRequest {
     private String url;
     private String path;
     /**
      * 0 until a task id is set.
      */
     private int taskId;

    public DownloadRequest(String url, String path) {
        this.path = path;
        this.url = url;
        this.taskId = 0;
    }

    public String getUrl() {
        return url;
    }

    public int getTaskId(){
        return taskId;
    }

    public String getPath() {
        return path;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

}
