/*
 * Android Parcelable holder that carries a Connection, a DownloadTask and a list of DownloadEntry
 * items together. writeToParcel writes them in that order, and the parcel constructor reads them
 * back in the same order. The two must stay aligned, or fields are read from the wrong positions.
 * The entry list goes through Parcel.writeList, so each DownloadEntry is written as a Serializable
 * value.
 */
package net.lanvetix.download_manager.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class DownloadBundle implements Parcelable {

    /**
     * Null until setEntries runs, while a bundle rebuilt from a parcel always has a non-null list.
     */
    private List<DownloadEntry> entries = null;
    private Connection connection;
    private DownloadTask task;

    public DownloadBundle() {

    }

    public List<DownloadEntry> getEntries() {
        return entries;
    }

    public DownloadTask getTask() {
        return task;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setEntries(List<DownloadEntry> entries) {
        this.entries = entries;
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeParcelable((Parcelable) this.connection, flags);
        dest.writeParcelable((Parcelable) this.task, flags);
        dest.writeList(this.entries);
    }

    protected DownloadBundle(android.os.Parcel in) {
        this.connection = (Connection) in.readParcelable(Connection.class.getClassLoader());
        this.task = (DownloadTask) in.readParcelable(DownloadTask.class.getClassLoader());
        // The list must exist before readList, which appends into the list it is given.
        this.entries = new ArrayList<>();
        in.readList(this.entries, DownloadEntry.class.getClassLoader());
    }

    public static final Parcelable.Creator<DownloadBundle> CREATOR = new Parcelable.Creator<DownloadBundle>() {
        @Override
        public DownloadBundle createFromParcel(android.os.Parcel source) {
            return new DownloadBundle(source);
        }

        @Override
        public DownloadBundle[] newArray(int size) {
            return new DownloadBundle[size];
        }
    };
}
