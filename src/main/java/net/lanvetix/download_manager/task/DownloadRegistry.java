package net.lanvetix.download_manager.task;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.lanvetix.download_manager.service.DownloadManagerService;

/**
 * Registry of the download tasks tracked by the service.
 */
public class DownloadRegistry {

    private static String TAG = "DownloadRegistry";
    /**
     * One static list shared by every DownloadRegistry instance. Tasks are only added here and
     * never removed.
     */
    public static ArrayList<DownloadTask> tasks = new ArrayList<>();

    /**
     * Pre-incremented before use, so the first task gets id 1 and ids rise by one per addTask
     * call. Example: after three calls, lastId is 3.
     */
    public static int lastId = 0;

    /**
     * Message codes run from 0 to 10. Each value must stay distinct, because receivers can only
     * tell messages apart by number.
     */
    private static final int MSG_NO_RESPONSE_CODE = 0;
    public static final int MSG_COMPLETED = 1;
    public static final int MSG_ERROR = 2;
    public static final int MSG_PROGRESS = 3;
    public static final int MSG_CANCEL = 4;
    public static final int MSG_PAUSED = 5;
    public static final int MSG_RESUME = 6;
    public static final int MSG_STOP = 7;
    public static final int MSG_CONNECTION_OK = 8;
    public static final int MSG_EMPTY_REQUEST = 9;
    public static final int MSG_FILE_EXISTS = 10;

    /**
     * Registers a new {@link DownloadTask} descriptor and assigns it a unique id.
     *
     * @param url      resource URL to download
     * @param fileName name of the task
     * @param groupId  group id of the task
     * @return generated task id
     */
    public static int addTask(String url, String fileName, String groupId) {
        DownloadTask downloadTask = new DownloadTask();
        // Increment and read happen in one expression, so the returned id matches the stored one.
        downloadTask.taskId = ++lastId;
        downloadTask.name = fileName;
        downloadTask.url = url;
        // The message starts empty, not null, and is filled in by the update methods.
        downloadTask.message = "";
        downloadTask.messageCode = 0;
        downloadTask.group = groupId;
        tasks.add(downloadTask);
        Log.i(TAG, "New download task created! id: " + downloadTask.taskId);
        return downloadTask.taskId;
    }

    /** Sets the message code of the given task and takes its message from the service. */
    public static void updateProgress(int messageCode, int taskId) {
        // Scans the whole list and updates every task with this id. An unknown id changes nothing
        // and raises no error.
        int i = 0;
        while (i < tasks.size()) {
            if (tasks.get(i).taskId == taskId) {
                // The message is taken from DownloadManagerService.logger, not passed in. That
                // field must be set before this is called.
                tasks.get(i).message = DownloadManagerService.logger.getLastMessage();
                tasks.get(i).messageCode = messageCode;
            }
            i++;
        }
    }
    /** Updates the message code, percentage and message in one call. */
    public static void updateDetails(int messageCode, Float percent, String percentText, String message, int taskId) {
        // Overwrites all four fields for every matching task. A null percent or percentText is stored
        // as given.
        int i = 0;
        while (i < tasks.size()) {
            if (tasks.get(i).taskId == taskId) {
                tasks.get(i).message = message;
                tasks.get(i).messageCode = messageCode;
                tasks.get(i).percent = percent;
                tasks.get(i).percentText = percentText;
            }
            i++;
        }
    }
    /** Updates the message and message code of a task. */
    public static void updateMessage(int messageCode, String message, int taskId) {
        int i = 0;
        while (i < tasks.size()) {
            if (tasks.get(i).taskId == taskId) {
                tasks.get(i).message = message;
                tasks.get(i).messageCode = messageCode;
            }
            i++;
        }
    }

    /** Retrieves a task by id. */
    public static DownloadTask findTask(int taskId) {
        // Returns the first task with this id, or null when none matches. Callers must handle
        // null.
        int i = 0;
        while (i < tasks.size()) {
            if (tasks.get(i).taskId == taskId) {
                return tasks.get(i);
            }
            i++;
        }
        return null;
    }

    /** Marks a task as notified when the flag is set. */
    public static void markNotified(boolean notified, int taskId) {
        // With false this is a no-op. A task already marked as notified is never reset to 0 here.
        if (notified) {
            int i = 0;
            while (i < tasks.size()) {
                if (tasks.get(i).taskId == taskId) {
                    tasks.get(i).notified = 1;
                }
                i++;
            }
        }
    }

    /** Updates the status code of a task. */
    public static void updateStatusCode(int taskId, int statusCode) {
        // Goes through setStatusCode because statusCode is private to DownloadTask.
        int i = 0;
        while (i < tasks.size()) {
            if (tasks.get(i).taskId == taskId) {
                tasks.get(i).setStatusCode(statusCode);
            }
            i++;
        }
    }

    /** Stores file information such as file type, size, timestamps and MD5 for a task. */
    public static void updateFileInfo(File file, int statusCode, String fileType, long totalBytes, Date startTime, Date endTime, String md5, int taskId) {
        // Overwrites every listed field on each matching task, including with null values.
        int i = 0;
        while (i < tasks.size()) {
            if (tasks.get(i).taskId == taskId) {
                tasks.get(i).setStatusCode(statusCode);
                tasks.get(i).fileType = fileType;
                tasks.get(i).totalBytes = totalBytes;
                tasks.get(i).startTime = startTime;
                tasks.get(i).endTime = endTime;
                tasks.get(i).md5 = md5;
                tasks.get(i).file = file;
            }
            i++;
        }
    }

    public DownloadRegistry() {
    }
}
