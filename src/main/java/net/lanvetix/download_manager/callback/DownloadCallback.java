/*
 * Declares four hooks, each handed the DownloadTask whose cancellation, failure, progress or
 * success is being reported.
 */
package net.lanvetix.download_manager.callback;

import net.lanvetix.download_manager.task.DownloadTask;

public interface DownloadCallback {
    void onCancel(DownloadTask task);
    void onFailure(DownloadTask task);
    void onProgress(DownloadTask task);
    void onSuccess(DownloadTask task);
}
