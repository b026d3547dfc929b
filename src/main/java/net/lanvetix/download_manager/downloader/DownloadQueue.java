/*
 * Runs a queue of downloads into folders under the app cache directory. URLs go into a static list
 * shared by every DownloadQueue object; startDownload picks the first item that is neither
 * FINISHED nor ERROR, checks its URL and host, fetches it with OkHttp and passes the body to
 * downloadStream, which writes it in chunks. A public static state integer, changed through
 * DownloadState.setState, is reread before each chunk so a pause or stop ends the loop, while
 * downloadedBytes and the append flag let a later RESUME continue the file. Progress, checksums
 * and messages go to DownloadRegistry and the service logger.
 */
package net.lanvetix.download_manager.downloader;

import android.content.Context;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.lanvetix.download_manager.task.DownloadRegistry;
import net.lanvetix.download_manager.verify.Md5Utils;
import net.lanvetix.download_manager.verify.NetworkUtils;
import net.lanvetix.download_manager.service.DownloadManagerService;

/**
 * Keeps its selection state (url, directory, currentIndex, byte counters) per object, but the item
 * list, cache root and state are static, so two DownloadQueue objects share items and state but
 * not the current URL or byte count.
 */
public class DownloadQueue {
    /**
     * Set by nextDownload from the selected item. url becomes an empty string after a completed
     * download or an unreachable host. directory is also overwritten by deleteFileInDirectory and
     * by clearDirectory when given a non-empty name.
     */
    private String url, directory;
    private String tag = DownloadQueue.class.getSimpleName();
    /**
     * Cache root for every path built here. It is assigned only from a Context in startDownload,
     * clearDirectory and deleteFileInDirectory, so deleteFile and downloadStream need one of those
     * to have run first.
     */
    private static File cacheDir;
    private OkHttpClient client = new OkHttpClient();
    /**
     * When true, downloadStream opens the target file for appending instead of truncating it.
     * startDownload sets it from the state before each transfer.
     */
    private boolean append = false;
    /**
     * downloadedBytes is the absolute byte position in the file, kept across calls so a partial
     * download can continue. totalSize is the response content length, -1 when the server gives
     * none.
     */
    private long downloadedBytes = 0, totalSize;
    /**
     * Percentage of totalSize, recomputed after each written chunk and reported to the registry
     * and the logs.
     */
    private Float progress = 0.0f;
    /**
     * Static, so every DownloadQueue object and the static DownloadItems lookups see the same
     * list. An item's index equals its id as long as enqueue assigns ids from itemCount while
     * itemCount tracks the list size.
     */
    private static ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    /**
     * Next id to hand out; clearQueue resets it to 0 together with the list.
     */
    private int itemCount = 0;
    /**
     * Index into items of the selected download. nextDownload chooses it, and every item and
     * registry update during a transfer uses it.
     */
    public int currentIndex = 0;
    private DownloadQueue instance;
    /**
     * Returns the instance of DownloadQueue class
     * 
     * @return Object<DownloadQueue>
     */
    public DownloadQueue getInstance() {
        
        // Creates a DownloadQueue on the first call and returns that same object on later calls
        // made through this object; the cached reference is an instance field.
        if (instance == null) {
            
            instance = new DownloadQueue();
            
        }
        
        return instance;
    }
    
    public static class RequestBuilder {
        
        /**
         * Builds a plain GET request for the URL with no range header. That is why startDownload
         * skips already saved bytes in the body instead of asking the server for a range.
         */
        public Request buildRequest(String url) {
            
            Request.Builder builder = new Request.Builder();
            
            builder.url(url);
            
            return builder.build();
            
        }
        
    }
    private boolean verbose = false;
    
    private boolean debugQueue = false;
    private boolean debug = false;
    /**
     * Set by clearQueue when it cannot clear right away; nextDownload calls clearQueue again once
     * it finds no pending item.
     */
    private boolean clearPending = false;
    
    /**
     * Static and public, so any code can change it while a transfer runs; downloadStream rereads
     * it before writing each chunk.
     */
    public static int state = DownloadState.IDLE; // Status of a download process
    
    public static class DownloadState {
        public static final int DOWNLOADING = 0;
        public static final int PAUSED = 1;
        public static final int STOPPED = 2;
        public static final int FINISHED = 3;
        public static final int ERROR = 4;
        public static final int IDLE = 5;
        public static final int RESUME = 6;
        public static final int READY = 7;
        
        /**
         * Maps a state code to its upper-case name, e.g. 3 gives FINISHED; any code outside 0 to 7
         * gives "no state".
         */
        public static String nameOf(int state) {
            
            switch(state) {
                
                case DOWNLOADING:
                    return "downloading".toUpperCase();
                case PAUSED:
                    return "paused".toUpperCase();
                case STOPPED:
                    return "stopped".toUpperCase();
                case FINISHED:
                    return "finished".toUpperCase();
                case ERROR:
                    return "error".toUpperCase();
                case IDLE:
                    return "idle".toUpperCase();
                    
                case RESUME:
                    return "resume".toUpperCase();
                    
                case READY:
                    return "ready".toUpperCase();
                    
            }
            
            return "no state";
            
        }
        
        /**
         * Writes the shared static state, which is how a pause or stop reaches a running
         * downloadStream loop.
         */
        public static void setState(int state) {
            
            DownloadQueue.state = state;
            
        }
        
    }
    
    
    /**
     * Clears all the files in the application cache
     * directory. It takes
     * an optional parameter for directory. If the
     * directory is empty string then it just clears
     * cache directory
     *
     * @return void
     */
    public void clearDirectory(String directory, Context context) {
        
        // Refreshes the static cache root, so later deleteFile and download calls also use this
        // context's directory.
        cacheDir = context.getCacheDir();
        
        File theFile;
        
        if (directory == null || directory.isEmpty()) {
            
            theFile = new File(cacheDir.toString());
            
        } else {
            
            // Only a non-empty name is stored in the directory field, which a later deleteFile
            // call reuses.
            this.directory = directory;
            
            theFile = new File(cacheDir + File.separator + this.directory);
            
        }
        
        // Rejects names such as ../other that resolve outside the cache root; nothing is deleted
        // then.
        if (!isWithinCacheDir(theFile)) {
            
            DownloadManagerService.logger.addEntry(Log.ERROR, tag, "<Error>: Cannot clear directory " + directory + ", it is outside the cache directory.");
            
            return;
            
        }
        
        if (theFile.exists()) {
            
            if (theFile.isDirectory()) {
                
                // Deletes only the direct children of the target. Plain files are deleted at once,
                // and each subdirectory is deleted after its own entries one level down. The
                // target directory itself is kept.
                for (File current : theFile.listFiles()) {
                    
                    if (current.isDirectory()) {
                        
                        DownloadManagerService.logger.addEntry(Log.DEBUG, tag, "Current directory: " + current);
                        
                        String filelist[] = current.list();
                        
                        DownloadManagerService.logger.addEntry(Log.DEBUG, tag, "File list: ");
                        
                        for (int i = 0; i < filelist.length; i++) {
                            
                            DownloadManagerService.logger.addEntry(Log.DEBUG, tag, "Deleting file[" + current + "]: " + filelist[i]);
                            
                            File entryPath = new File(current, filelist[i]);
                            
                            entryPath.delete();
                            
                        }
                        
                        DownloadManagerService.logger.addEntry(Log.DEBUG, tag, "Deleting directory: [" + current + "]");
                        
                        // File.delete fails on a directory that is not empty, so a subdirectory
                        // that still holds non-empty folders is left in place and no error is
                        // logged.
                        current.delete();
                        
                    } else {
                        
                        DownloadManagerService.logger.addEntry(Log.DEBUG, tag, "Deleting file: " + current);
                        
                        current.delete();
                        
                    }
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Deletes a file from the current download directory.
     *
     * @return void
     */
    public void deleteFile(String filename) {
        
        // Relies on cacheDir and directory having been set already, e.g. by deleteFileInDirectory.
        // An empty name is logged and ignored.
        if (filename.isEmpty()) {
            
            DownloadManagerService.logger.addEntry(Log.ERROR,tag, "<Error>: Cannot delete file, no filename given.");
            
            return;
            
        }
        
        // The folder comes from the fields, not from an argument, so the last directory set by
        // clearDirectory, deleteFileInDirectory or nextDownload decides where the file is looked
        // up.
        File fileInDir = new File(cacheDir + File.separator + directory, filename);
        
        if (!isWithinCacheDir(fileInDir)) {
            
            DownloadManagerService.logger.addEntry(Log.ERROR,tag, "<Error> Cannot delete file " + filename + ", it is outside the cache directory.");
            
            return;
            
        }
        
        // A missing file is logged as an error; nothing is thrown.
        if (fileInDir.exists()) {
            
            DownloadManagerService.logger.addEntry(Log.DEBUG, tag, "Deleting file: " + filename);
            
            fileInDir.delete();
            
            DownloadManagerService.logger.addEntry(Log.DEBUG, tag, "Done. File " + filename + " deleted.");
            
        } else {
            
            DownloadManagerService.logger.addEntry(Log.ERROR,tag, "<Error> Cannot delete file " + filename + ", file does not exist!");
            
        }
        
    }
    
    /**
     * Delete the file from memory call.
     *
     * @return void
     */
    public void deleteFileInDirectory(String filename, String directory, Context context) {
        
        // Sets both fields that deleteFile reads, then deletes. The directory field keeps this
        // value afterwards.
        cacheDir = context.getCacheDir();
        
        this.directory = directory;
        
        // Delete the file from memory call
        deleteFile(filename);
        
    }
    
    /**
     * The actual download process handler.
     *
     * @return void
     */
    public void downloadStream(InputStream inputStream) throws IOException {
        
        // First, check if the directory needed exists
        File newdir = new File(cacheDir + File.separator + directory);
        
        // Set the download destination
        File theFile = new File(cacheDir + File.separator + directory,
                url.substring(url.lastIndexOf('/') + 1)
        );
        
        if (!isWithinCacheDir(newdir) || !isWithinCacheDir(theFile)) {
            
            throw new IOException("Download destination is outside the cache directory: " + theFile);
            
        }
        
        if (!newdir.exists()) {
            
            // mkdir creates only the last path level, so a directory such as a/b needs a to exist
            // already; otherwise opening the output stream fails later.
            newdir.mkdir();
            
        }
        
        // The stored path is the folder, not the file; getItemPath shortens it for the logs.
        items.get(currentIndex).setPath(cacheDir + File.separator + directory);
        
        
        // An existing file counts as already downloaded only on a fresh start, meaning no saved
        // position and no PAUSED, RESUME or STOPPED state. Those states would instead mean a
        // partial file to extend.
        if (theFile.exists() &&
                downloadedBytes == 0 &&
                (
                        state != DownloadState.PAUSED &&
                                state != DownloadState.RESUME &&
                                // Enable any previously interrupted download to continue
                                state != DownloadState.STOPPED
                )
        ) {
            
            // The file already exists, so don't overwrite it and abort download!
            DownloadManagerService.logger.addEntry(Log.WARN,
                tag,
                "[" + items.get(currentIndex).directory + "] [" + theFile + "] " + "File already exists! \n" + "Aborting download.");
            
            // The item is marked FINISHED with the checksum of the file on disk, so nextDownload
            // skips it from now on. The unread body is closed with the response in startDownload.
            items.get(currentIndex).setState(DownloadState.FINISHED);
            
            items.get(currentIndex).setMd5(Md5Utils.computeMd5(theFile));
            
            // Mark the registry as already "alerted"
            // Registry entries are addressed by the item id plus one, so queue item 0 maps to
            // registry entry 1. Every registry call in this class uses the same offset.
            DownloadRegistry.markNotified(true, items.get(currentIndex).id + 1);
            
            // Update the md5
            DownloadRegistry.updateFileInfo(
                    theFile,
                    items.get(currentIndex).state,
                    items.get(currentIndex).fileType,
                    items.get(currentIndex).size,
                    items.get(currentIndex).addedAt,
                    items.get(currentIndex).finishedAt,
                    items.get(currentIndex).md5,
                    items.get(currentIndex).id + 1
            );
            
            // Report to file log
            DownloadRegistry.updateMessage(
                    DownloadRegistry.MSG_FILE_EXISTS,
                    "File already exists!",
                    items.get(currentIndex).id + 1
            );
            
        } else {
            
            try {
                
                // append comes from startDownload. False truncates the file for a fresh download;
                // true extends a partial one whose first bytes the caller already skipped in the
                // body.
                try (OutputStream outputStream = new FileOutputStream(theFile, append)) {
                    
                    DecimalFormat df = new DecimalFormat("#,##");
                    
                    // Reads in 6144-byte chunks; the state check, the progress update and the
                    // registry update each happen once per chunk.
                    byte[] buff = new byte[1024 * 6];
                    
                    int len;
                    
                    // read returns -1 at the end of the body. A read failure throws through the
                    // finally block below, which then sees an incomplete count and sets PAUSED.
                    while ((len = inputStream.read(buff)) != -1) {
                        
                        // A paused or stopped download ends here, the chunk just read is not written
                        if (state == DownloadState.PAUSED || state == DownloadState.STOPPED) {
                            
                            DownloadManagerService.logger.addEntry(Log.INFO,
                                    tag,
                                    "[" + theFile.getName() + "] " + "Download " + DownloadState.nameOf(state) + " at: ["+progress+"%]");
                            
                            // The item records PAUSED or STOPPED, and downloadedBytes keeps its
                            // count so a later RESUME can append from there.
                            items.get(currentIndex).setState(state);
                            
                            // Report current download state
                            DownloadRegistry.updateFileInfo(
                                    theFile,
                                    items.get(currentIndex).state,
                                    items.get(currentIndex).fileType,
                                    items.get(currentIndex).size,
                                    items.get(currentIndex).addedAt,
                                    items.get(currentIndex).finishedAt,
                                    items.get(currentIndex).md5,
                                    items.get(currentIndex).id + 1
                            );
                            
                            // Check here what the state of application is
                            if (state == DownloadState.PAUSED) {
                                
                                // Report status to log
                                DownloadRegistry.updateDetails(
                                        DownloadRegistry.MSG_PAUSED,
                                        progress,
                                        progress+"%",
                                        "Download paused",
                                        items.get(currentIndex).id + 1
                                );
                                
                            } else if (state == DownloadState.STOPPED) {
                                
                                // Report status to log
                                DownloadRegistry.updateDetails(
                                        DownloadRegistry.MSG_STOP,
                                        progress,
                                        progress+"%",
                                        "Download stopped",
                                        items.get(currentIndex).id + 1
                                );
                                
                            }
                            
                            // Returning here closes the file through try-with-resources and still
                            // runs the finally block, which finds the count short of totalSize and
                            // logs a partial success.
                            return;
                            
                        }
                        
                        outputStream.write(buff, 0, len);
                        
                        // Here the results of download progress are calculated
                        downloadedBytes += len;
                        
                        // Example: 409,600 of 819,200 bytes gives 50.0. The count includes bytes
                        // written before a resume, so the percentage continues from the saved
                        // position. With an unknown length of -1 the value is negative until the
                        // size is fixed after the loop.
                        progress = downloadedBytes * 100.0f / totalSize;
                        
                        if(verbose) {
                            
                            Log.d(tag, "[" + theFile.getName() + "][Download Progress:] ["+ progress +"%] Bytes: "+downloadedBytes);
                            
                        }
                        
                        // One registry progress update per chunk, so at least 134 updates for an
                        // 819,200-byte file.
                        DownloadRegistry.updateDetails(
                                DownloadRegistry.MSG_PROGRESS,
                                progress, progress+"%",
                                "Download Progress",
                                items.get(currentIndex).id + 1
                        );
                        
                    }
                    
                    outputStream.flush();
                    
                    // A response without a content length (-1) is complete at the end of its body.
                    if (totalSize < 0) {
                        totalSize = downloadedBytes;
                        items.get(currentIndex).setSize(totalSize);
                    }
                    
                }
                
            } finally {
                
                // Computed before downloadedBytes may be reset below. Example: a transfer stopped
                // at 400,000 of 819,217 bytes gives false; a later RESUME that appends the
                // remaining 419,217 bytes reaches 819,217 and gives true.
                boolean complete = downloadedBytes == totalSize;
                
                // Reset the download position once the file is complete, unless the download is
                // paused, resumed or failed. An incomplete one keeps it to continue from there.
                if (
                        complete &&
                        state != DownloadState.PAUSED &&
                                state != DownloadState.RESUME &&
                                state != DownloadState.ERROR
                ) {
                    
                    // Clearing url and the position means the next startDownload begins a fresh
                    // item from byte 0.
                    downloadedBytes = 0;
                    url = "";
                    
                }
                
                // Closed on every way out of this branch: normal end, an early pause or stop
                // return, or a thrown read error.
                inputStream.close();
                
                // Completion is decided by bytes, taken before the reset above: the float
                // percentage of a size such as 819,217 bytes never reaches exactly 100.
                if (complete && state != DownloadState.STOPPED) {
                    
                    DownloadManagerService.logger.addEntry(Log.INFO,tag, "Download successful [progress: "+progress+"%]: [" + theFile.getName() + "]"+" ["+items.get(currentIndex).directory + "]");
                    
                    // The shared state becomes FINISHED here, and the item copies it just below,
                    // so nextDownload will pass over it.
                    DownloadState.setState(DownloadState.FINISHED);
                    
                    // Report status to log
                    items.get(currentIndex).setState(state);
                    
                    // Set the finished_at date
                    items.get(currentIndex).setFinishedAt(Calendar.getInstance().getTime());
                    
                    if(debug) {
                        
                        Log.d(tag, "[[[[[[[[[[[[[[[[ FINISHED DOWNLOADING ]]]]]]]]]]]]]]");
                        
                    }
                    
                    // Update the md5
                    items.get(currentIndex).setMd5(Md5Utils.computeMd5(theFile));
                    
                    // Update the md5
                    DownloadRegistry.updateFileInfo(
                            theFile,
                            items.get(currentIndex).state,
                            items.get(currentIndex).fileType,
                            items.get(currentIndex).size,
                            items.get(currentIndex).addedAt,
                            items.get(currentIndex).finishedAt,
                            items.get(currentIndex).md5,
                            items.get(currentIndex).id + 1
                    );
                    
                    // Report download complete to file log
                    DownloadRegistry.updateMessage(
                            DownloadRegistry.MSG_COMPLETED,
                            "Download Complete!",
                            items.get(currentIndex).id + 1
                    );
                    
                } else if (!complete) {
                    
                    DownloadManagerService.logger.addEntry(Log.INFO,tag, "Partial download success [progress: "+progress+"%]: [" + theFile.getName() + "]");
                    
                    if(state != DownloadState.STOPPED) {
                        
                        // PAUSED keeps downloadedBytes and makes startDownload open the file for
                        // appending next time; a STOPPED state is left as it is.
                        DownloadState.setState(DownloadState.PAUSED);
                        
                    }
                    
                }
                
                
                // After each transfer in this branch, the item mirrors the shared state, whichever
                // branch ran above.
                if(items != null && items.size() != 0) {
                    
                    items.get(currentIndex).setState(state);
                    
                }
                
                logItem(currentIndex);
                
            }
            
        }
        
    }
    
    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Example with
     * root /data/cache: /data/cache/a/f.zip passes, the root itself passes, and /data/cache2/f.zip
     * fails because the prefix must end at a separator. An IOException while resolving counts as
     * outside.
     */
    private static boolean isWithinCacheDir(File file) {
        
        try {
            
            String base = new File(String.valueOf(cacheDir)).getCanonicalPath();
            String target = file.getCanonicalPath();
            
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            
        } catch (IOException e) {
            
            return false;
            
        }
        
    }
    
    /**
     * Validates URL:s that are to be passed to
     * the download process.
     *
     * @return true if the download cannot start
     */
    public boolean validateUrl() {
        
        // Check if there is anything to download
        if (url == null || url.isEmpty()) {
            
            // Returns true, the opposite of valid, when the download must not start. An empty or
            // missing URL marks ERROR in both the item and the registry, so nextDownload skips the
            // item on later runs.
            state = DownloadState.ERROR;
            
            DownloadManagerService.logger.addEntry(Log.ERROR,tag, "<Error>: Cannot download, no URL request or URL empty!");
            
            items.get(currentIndex).setState(state);
            
            DownloadRegistry.updateProgress(DownloadRegistry.MSG_ERROR, items.get(currentIndex).id + 1);
            
            DownloadRegistry.updateStatusCode(items.get(currentIndex).id + 1, state);
            
            return true;
            
        } else if ((url.substring(url.lastIndexOf('/') + 1)).length() == 0) {
            
            state = DownloadState.ERROR;
            
            DownloadManagerService.logger.addEntry(Log.ERROR,tag, "<Error>: Cannot download, no URL FILE found!");
            
            items.get(currentIndex).setState(state);
            
            DownloadRegistry.updateProgress(DownloadRegistry.MSG_ERROR, items.get(currentIndex).id + 1);
            
            DownloadRegistry.updateStatusCode(items.get(currentIndex).id + 1, state);
            
            return true;
            
        }
        
        return false;
        
    }
    
    /**
     * Adds a link to the download queue.
     *
     * @return always 0
     */
    public int enqueue(String url, String directory) {
        
        items.add(new DownloadItem(
                        itemCount,
                        url,
                        url.substring(url.lastIndexOf('/') + 1),
                        url.substring(url.lastIndexOf('.') + 1),
                        directory
                )
        );
        
        // Reads the new item back by itemCount, which matches its index only while itemCount
        // equalled the list size before the add; clearQueue resets both together.
        String message = "ADDING to download queue: |"+items.get(itemCount).directory+"| "+items.get(itemCount).url+", "+items.get(itemCount).fileName+", "+items.get(itemCount).fileType;
        
        DownloadManagerService.logger.addEntry(Log.INFO,tag, message);
        
        itemCount++;
        
        // The new item's id is the itemCount before the increment; it is not returned.
        return 0;
        
    }
    
    public void clearQueue() {
        
        // Clears at once only when the state is neither DOWNLOADING nor RESUME and there is
        // something to clear. Otherwise, including for an already empty list, it sets clearPending
        // for nextDownload to act on.
        if(
                state != DownloadState.DOWNLOADING &&
                        state != DownloadState.RESUME &&
                        !items.isEmpty()
        ) {
            
            // Emptying the shared list while resetting the counters and state keeps ids equal to
            // indices for the next enqueue.
            items.removeAll(items);
            currentIndex    = 0;
            itemCount       = 0;
            state           = DownloadState.IDLE;
            
            DownloadManagerService.logger.addEntry(Log.INFO, tag, "Download queue cleared.");
            
            clearPending = false;
            
        } else {
            
            clearPending = true;
            
        }
        
    }
    
    /**
     * Drops the first 45 characters of the stored folder path for display. Example: a 60-character
     * path leaves 15 characters and returns "..." followed by them. A path of 45 to 55 characters
     * returns the remainder alone (empty at exactly 45), and shorter or null paths give an empty
     * string.
     */
    public String getItemPath(int i) {
        
        if(items.get(i).path != null) {
            
            if(items.get(i).path.length() < 45) {
                
                return "";
                
            }
            
            String path = items.get(i).path.substring(45);
            
            if(path.length() > 10) {
                
                return "..."+items.get(i).path.substring(45);
                
            } else {
                
                return path;
            }
            
        } else {
            
            return "";
            
        }
        
        
    }
    
    public ArrayList<DownloadItem> getQueue() {
        
        // Returns the shared static list itself, so a caller that changes it changes the queue.
        return items;
        
    }
    
    public static class DownloadItems {
        
        /**
         * Returns null instead of throwing for an index outside the list, after printing the stack
         * trace.
         */
        public static DownloadItem getItem(int index) {
            
            DownloadItem theItem;
            try {
                
                theItem = items.get(index);
                
            } catch (Exception e) {
                
                e.printStackTrace();
                
                return null;
                
            }
            
            return theItem;
            
        }
        
        /**
         * Returns the first item whose file name equals the argument, or null if none matches;
         * later items with the same name are not returned.
         */
        public static DownloadQueue.DownloadItem findByFileName(String filename) {
            
            DownloadItem theItem = null;
            for (int i = 0; i < items.size(); i++) {
                
                if((items.get(i).fileName.equals(filename))) {
                    
                    theItem = items.get(i);
                    
                    break;
                    
                }
                
            }
            
            return theItem;
            
        }
        
        /**
         * Collects every item with an equal directory, in queue order; an empty list means no
         * match.
         */
        public static ArrayList<DownloadItem> findByDirectory(String directory) {
            
            ArrayList<DownloadItem> theItems = new ArrayList<>();
            
            for (int i = 0; i < items.size(); i++) {
                
                if((items.get(i).directory.equals(directory))) {
                    
                    theItems.add(items.get(i));
                    
                }
                
            }
            
            return theItems;
            
        }
        
        /**
         * Same as findByDirectory but matches the state code, e.g. DownloadState.ERROR lists the
         * failed items.
         */
        public static ArrayList<DownloadItem> findByState(int state) {
            
            ArrayList<DownloadItem> theItems = new ArrayList<>();
            
            for (int i = 0; i < items.size(); i++) {
                
                if(items.get(i).state == state) {
                    theItems.add(items.get(i));
                }
                
            }
            
            return theItems;
            
        }
        
    }
    
    /**
     * The download item class for queue
     * Holds data for each queue item
     */
    public static class DownloadItem {
        
        /**
         * id is the enqueue order number; registry entries use it plus one.
         */
        public int id;
        public String url, fileName, fileType, directory, path, md5;
        public long size;
        public Date addedAt, finishedAt;
        public int state;
        
        /**
         * A new item has size 0 and no path, checksum or finish time until a download sets them.
         */
        public DownloadItem(
                int id,
                String url,
                String filename,
                String filetype,
                String directory
        ) {
            
            this.id = id;
            this.url = url;
            this.fileName = filename;
            this.fileType = filetype;
            this.addedAt = Calendar.getInstance().getTime();
            // At this point, the item is just ready
            this.state = DownloadState.READY;
            this.directory = directory;
            
        }
        
        public void setPath(String path) {
            
            this.path = path;
            
        }
        
        public void setMd5(String md5) {
            
            this.md5 = md5;
            
        }
        
        public void setSize(long size) {
            
            this.size = size;
            
        }
        
        public void setState(int state) {
            
            this.state = state;
            
        }
        
        public void setFinishedAt(Date finishedAtDate) {
            
            this.finishedAt = finishedAtDate;
            
        }
        
    }
    
    /**
     * Checks that the host of the current URL accepts connections.
     *
     * @return true if the host is reachable
     */
    public boolean checkHostReachable() throws URISyntaxException {
        
        // Parses the host from url, so a URL that is not valid URI syntax throws
        // URISyntaxException out of startDownload before any request.
        String hostname = new URI(url).getHost();
        
        // The port is 443 when the URL text contains https and 80 otherwise.
        int port = 0;
        
        if(url.contains("https")) {
            
            port = 443;
            
        } else {
            
            port = 80;
            
        }
        
        DownloadManagerService.logger.addEntry(Log.INFO, tag, "Host connect: " + hostname + " on "+port+" port.");
        
        // For an unreachable host, the item and the registry are set to ERROR and url is cleared,
        // so nextDownload will not select this item again.
        if (!NetworkUtils.isHostReachable(hostname, port)) {
            
            DownloadManagerService.logger.addEntry(Log.ERROR, tag, "Host unreachable: " + hostname + " on "+port+" port.");
            
            DownloadRegistry.updateMessage(
                    DownloadRegistry.MSG_ERROR,
                    "Host unreachable: " + hostname + " on "+port+" port.",
                    items.get(currentIndex).id + 1
            );
            
            DownloadState.setState(DownloadState.ERROR);
            
            // The line above set the shared state to ERROR, so the item copies that value.
            items.get(currentIndex).state = state;
            
            DownloadRegistry.updateStatusCode(
                    items.get(currentIndex).id + 1,
                    state
            );
            
            url = "";
            
            return false;
            
        } else {
            
            DownloadManagerService.logger.addEntry(Log.INFO, tag, "...connection OK!");
            
            // Report to file log
            DownloadRegistry.updateMessage(
                    DownloadRegistry.MSG_CONNECTION_OK,
                    "Connected to host.",
                    items.get(currentIndex).id + 1
            );
            
        }
        
        return true;
        
    }
    
    /**
     * With debug set, writes a table with a total to Log.d; otherwise it delegates to logItems on
     * the service logger.
     */
    public void logQueue() {
        
        if(debug) {
            
            Log.d(tag, "[[[[[[[[[[[[[[[[[[[[[[[ DOWNLOAD QUEUE ]]]]]]]]]]]]]]]]]]]]]]]\n");
            
            int size = 0;
            
            for (int i = 0; i < items.size(); i++) {
                
                Log.d(tag,"| "+items.get(i).directory+" [ id: "+items.get(i).id+" ]: "+ "[" + items.get(i).fileName + "] | " + DownloadState.nameOf(items.get(i).state) + " | " + items.get(i).addedAt + " | " + items.get(i).finishedAt + " | " + items.get(i).size / 1024 / 1024 + "MB | filetype: " + items.get(i).fileType + " | path: " +getItemPath(i)+ " | md5: " + items.get(i).md5+" | ");
                
                // Sizes are truncated to whole megabytes before summing, e.g. two 1,572,864-byte
                // files count 1 MB each and total 2 MB rather than 3.
                size += items.get(i).size / 1024 / 1024;
                
            }
            
            Log.d(tag, "[[[[[[[[[[[[[[[[[[[ count: " + items.size() + " | total: " + size + "MB ]]]]]]]]]]]]]]]]]]]\n");
            
        } else {
            
            logItems();
            
        }
        
    }
    
    /**
     * Writes one service-log entry per queued item, in list order.
     */
    public void logItems() {
        
        for (int i = 0; i < items.size(); i++) {
            
            DownloadManagerService.logger.addEntry(Log.INFO,
                    tag,
                    "Download queue item: [id: " + items.get(i).id + "]: "+
                            "dir: " + items.get(i).directory +" | "+
                            "filename: " + items.get(i).fileName + " | " +
                            "state: " + DownloadState.nameOf(items.get(i).state) + " | " +
                            "time added: " + items.get(i).addedAt + " | "+
                            "time finished: " + items.get(i).finishedAt +" | "+
                            "" + items.get(i).size / 1024 / 1024 + "MB | "+
                            "filetype: " + items.get(i).fileType + " | "+
                            "path: " +getItemPath(i)+ " | "+
                            "md5: " + items.get(i).md5
            );
            
        }
        
    }
    
    /**
     * Writes one service-log entry for the item at index i; an index outside the list throws.
     */
    public void logItem(int i) {
        
        DownloadManagerService.logger.addEntry(Log.INFO,
                tag,
                "Download item: [id: "+items.get(i).id+"]: "+
                        "dir: " + items.get(i).directory +" | "+
                        "filename: " + items.get(i).fileName+" | "+
                        "state: "+ DownloadState.nameOf(items.get(i).state) + " | "+
                        "time added: " + items.get(i).addedAt + " | "+
                        "time finished: " + items.get(i).finishedAt +" | "+
                        "" + items.get(i).size / 1024 / 1024 + "MB | "+
                        "filetype: " + items.get(i).fileType + " | "+
                        "path: " +getItemPath(i)+ " | "+
                        "md5: " + items.get(i).md5
        );
        
    }
    
    /**
     * Handles the download queue flow. Selects the next download
     * item automatically
     *
     * @return void
     */
    public void nextDownload() {
        
        if(debugQueue) logQueue();
        
        // Selects the first item in list order that is neither FINISHED nor ERROR, so earlier
        // failed items are passed over. Finding one leaves the shared state unchanged. Reaching
        // the last item without a match sets IDLE and runs any pending clear. An empty list
        // changes nothing.
        for (int i = 0; i < items.size(); i++) {
            
            if(
                    items.get(i).state != DownloadState.FINISHED &&
                            items.get(i).state != DownloadState.ERROR
            ) {
                
                // Set the item to fetch next
                url = items.get(i).url;
                
                // Select the current index to the
                // download process
                currentIndex = i;
                
                // Set the directory for download
                directory = items.get(currentIndex).directory;
                
                DownloadManagerService.logger.addEntry(
                        Log.INFO,
                    tag, "NEXT DOWNLOAD: [" + items.get(i).fileName+"] | state: "+DownloadState.nameOf(items.get(i).state)+" | " + directory
                );
                
                break;
                
            } else if(i == items.size() - 1 /* reached the end */){
                
                // Set state to IDLE since no more downloads are pending
                state = DownloadState.IDLE;
                
                // Check here if we need to clear the queue
                if(clearPending) {
                    
                    // The pending clear can run now because the state is IDLE, which meets
                    // clearQueue's requirement of neither DOWNLOADING nor RESUME.
                    clearQueue();
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Handles each download that gets triggered.
     *
     * @return void
     */
    public void startDownload(Context context) throws IOException, URISyntaxException {
        
        // Does nothing on an empty queue, so cacheDir stays unset by this method until an item is
        // enqueued.
        if(items != null && !items.isEmpty()) {
            
            // cacheDir is static and assigned here and by the deletes. Every path built in
            // downloadStream depends on this line having run with a non-empty queue.
            cacheDir = context.getCacheDir();
            
            // Set up the next download process
            nextDownload();
            
            // The transfer runs only when the shared state is not IDLE. nextDownload sets IDLE
            // when nothing is pending but keeps the previous state when it selects an item, so the
            // state must have been moved off IDLE beforehand.
            if(state != DownloadState.IDLE ) {
                
                // Check there is anything to download
                if (validateUrl()) return;
                
                // Check the host is reachable
                if (!checkHostReachable()) return;
                
                DownloadManagerService.logger.addEntry(Log.INFO, tag, "Download started...("+url+")");
                
                // Build request item
                Request request = new RequestBuilder().buildRequest(url);
                
                // try-with-resources closes the response and its body whatever downloadStream
                // does, including early returns and thrown errors.
                try (Response response = client.newCall(request).execute()) {
                    
                    // A failed HTTP status is only logged; the item keeps its state and stays
                    // selectable on the next call.
                    if (!response.isSuccessful()) {
                        
                        DownloadManagerService.logger.addEntry(Log.ERROR, tag, "Cannot fetch file from: " + url + ", Failed with status code: " + response.code());
                        
                    } else {
                        
                        // contentLength is -1 when the server sends no length; downloadStream then
                        // sets the size from the bytes received.
                        totalSize = response.body().contentLength();
                        
                        // Set also the filesize in the item
                        items.get(currentIndex).setSize(totalSize);
                        
                        // Show filesize in log:
                        DownloadManagerService.logger.addEntry(
                            Log.INFO,
                                tag,
                                "Current file size: " +
                                        items.get(currentIndex).size / 1024 / 1024 +
                                        "MB");
                        
                        // Check the status of the download
                        if (state == DownloadState.PAUSED || state == DownloadState.RESUME) {
                            
                            // PAUSED and RESUME both keep downloadedBytes and append. Only RESUME
                            // lets bytes be written: while PAUSED or STOPPED is still set, the
                            // downloadStream loop ends at its first chunk.
                            append = true; // Download can continue from where left off
                            
                        } else {
                            
                            // Reset the values before starting a new download, a stopped one keeps its position
                            if (state != DownloadState.STOPPED) {
                                
                                // Only a fresh start resets the byte count. STOPPED keeps
                                // downloadedBytes and its file is opened for appending.
                                state = DownloadState.DOWNLOADING;
                                
                                downloadedBytes = 0;
                                
                            }
                            
                            // Here the state is DOWNLOADING or STOPPED, so this is true only for a
                            // stopped download, matching its kept byte count.
                            append = state == DownloadState.STOPPED;
                            
                        }
                        
                        // Prevent downloading items that we already have:
                        if(items.get(currentIndex).state == DownloadState.FINISHED) return;
                        
                        // Start downloading from server
                        response.body().source().skip(downloadedBytes);
                        
                        // The body was advanced by downloadedBytes just above. For example, with
                        // 400,000 saved bytes, those first 400,000 are read and discarded, so the
                        // rest is appended at the right offset.
                        downloadStream(response.body().byteStream());
                        
                    }
                    
                }
                
            }
            
        }
        
    }
    
}
