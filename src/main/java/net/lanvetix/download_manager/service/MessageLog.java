/*
 * Keeps an in-memory log as three parallel lists of messages, tags and codes. addEntry appends to
 * all three, and drainEntries removes from all three, so index i in each list describes one entry.
 * addEntry also increments count, and drainEntries does not lower it, so count can exceed the
 * number of entries still held.
 */
package net.lanvetix.download_manager.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageLog
{
    private List<String> messages;
    private List<String> tags;
    private List<Integer> codes;
    public long count;

    public MessageLog()
    {
        messages = new ArrayList<String>();
        tags = new ArrayList<>();
        codes = new ArrayList<>();
        count = 0;
    }

    public String getAllMessages()
    {
        // Joins the messages with no separator: "a" then "b" gives "ab". With no entries the
        // result is the empty string.
        String msgs = "";
        for (int i = 0; i < messages.size(); i++) {
            msgs += messages.get(i);
        }

        return msgs;
    }

    public String getLastMessage()
    {
        if (messages.size() == 0)
            return null;

        return messages.get(messages.size() - 1);
    }

    public List<String> drainEntries()
    {
        // Each entry is formatted as code;tag;message. For example, code 6, tag "Svc" and message
        // "ok" give "6;Svc;ok". With no entries an empty list is returned, and if an exception is
        // caught the method returns null.
        List<String> log_entry = new ArrayList<>();

        try {
            // Always take the first entry, since each one is removed after being copied
            while (messages.size() > 0) {
                log_entry.add(codes.get(0) + ";" + tags.get(0) + ";" + messages.get(0));
                messages.remove(0);
                tags.remove(0);
                codes.remove(0);
            }
        } catch (Exception e) {
            DownloadManagerService.logger.log(Log.ERROR, "MessageLog", "Log size: " + messages.size() + " " + e.getLocalizedMessage());
            log_entry = null;
        }

        return log_entry;
    }

    public String getMessage(int index)
    {
        // Indexes only entries not yet drained, so positions shift after drainEntries. An
        // out-of-range index throws IndexOutOfBoundsException.
        return messages.get(index);
    }


    public void addEntry(int code, String tag, String msg)
    {
        messages.add(msg);
        tags.add(tag);
        codes.add(code);
        count++;
    }

    /**
     * Adds the entry with the Log priority as its code, and echoes it to the Android log.
     */
    public void log(int priority, String tag, String msg)
    {
        Log.println(priority, tag, msg);
        addEntry(priority, tag, msg);
    }


}
