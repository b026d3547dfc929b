package net.lanvetix.download_manager.model;

/**
 * The "connection" part of a DownloadBundle; the configuration has none yet.
 */
public class Connection {
}
