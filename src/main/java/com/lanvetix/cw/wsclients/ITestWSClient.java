/*
 * Callbacks through which TestWSClient reports socket open, close, errors, raw fragments and
 * received app URLs.
 */
package com.lanvetix.cw.wsclients;

public interface ITestWSClient {
    void onWSOpen();
    void onWSClose(int code, String reason, boolean remote);
    void onWSGetURL(String url, String app_name);
    void onWSGetFragment(String fragment);
    void onWSGetException(Exception ex);
}
