/*
 * Holds the state of one download (ids, progress message and percent, file details, timings, retry
 * counts) in public fields that callers set directly, with the status code behind a setter. The
 * task can travel as an Android Parcelable. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order.
 */
package net.lanvetix.download_manager.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;

import net.lanvetix.download_manager.downloader.DownloadQueue;

/**
 * Parcelable state of a single download task.
 */
public class DownloadTask implements Parcelable {

    public int taskId;
    public String name;
    public String url;
    public String message;
    public int messageCode;
    public Float percent;
    public String percentText;
    public int status;
    public int notified;
    public int retryCount;
    public int maxRetries;

    public String group;
    public String fileType;
    public Date startTime;
    public Date endTime;
    public String md5;
    public File file;

    /**
     * Private, unlike the other fields: it is set through setStatusCode and read by getStatusText
     * and the parcel code.
     */
    private int statusCode;
    public long totalBytes;

    /**
     * Sets the counters to zero. Object fields such as percent, startTime and file stay null until
     * set.
     */
    public DownloadTask() {
        this.status = 0;
        this.notified = 0;
        this.retryCount = 0;
        this.maxRetries = 0;
    }

    /**
     * Turns the numeric statusCode into the name given by DownloadQueue.DownloadState.nameOf.
     */
    public String getStatusText() {
        return DownloadQueue.DownloadState.nameOf(this.statusCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the reads in DownloadTask(Parcel). A field added or moved on
        // only one side makes every later read take the wrong value.
        out.writeInt(this.taskId);
        out.writeString(this.url);
        out.writeString(this.message);
        out.writeInt(this.messageCode);
        // Written as a value, so a percent not set yet stays null.
        out.writeValue(this.percent);
        out.writeString(this.percentText);
        out.writeInt(this.status);
        out.writeLong(this.totalBytes);
        out.writeString(this.fileType);
        // Dates and the File go through Java serialization, so a null value comes back as null.
        out.writeSerializable(this.startTime);
        out.writeSerializable(this.endTime);
        out.writeInt(this.statusCode);
        out.writeString(this.md5);
        out.writeSerializable(this.file);
        out.writeInt(this.notified);
        out.writeString(this.group);
        out.writeInt(this.retryCount);
        out.writeInt(this.maxRetries);
    }

    /**
     * Parcelable CREATOR for reconstructing tasks.
     */
    public static final Parcelable.Creator<DownloadTask> CREATOR
            = new Parcelable.Creator<DownloadTask>() {
        public DownloadTask createFromParcel(Parcel in) {
            return new DownloadTask(in);
        }

        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };

    /**
     * Rebuilds a task from Parcel data.
     *
     * @param in parcel containing the serialized task
     */
    protected DownloadTask(Parcel in) {
        this.taskId = in.readInt();
        this.url = in.readString();
        this.message = in.readString();
        this.messageCode = in.readInt();
        // Reads back the Float written by writeValue, including null when percent was never set.
        this.percent = (Float) in.readValue(Float.class.getClassLoader());
        this.percentText = in.readString();
        this.status = in.readInt();
        this.totalBytes = in.readLong();
        this.fileType = in.readString();
        this.startTime = (Date) in.readSerializable();
        this.endTime = (Date) in.readSerializable();
        this.statusCode = in.readInt();
        this.md5 = in.readString();
        this.file = (File) in.readSerializable();
        this.notified = in.readInt();
        this.group = in.readString();
        this.retryCount = in.readInt();
        this.maxRetries = in.readInt();
    }
}
