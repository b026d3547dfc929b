package com.lanvetix.cw.webapp.webview;

import android.webkit.WebViewClient;

/**
 * The AppView's WebViewClient: every navigation of the web app stays inside the launcher's view.
 */
public class USPWebViewClient extends WebViewClient {
}
