package com.lanvetix.android.app_store;

/**
 * The app store client. This launcher ships none: MainActivity keeps an empty slot for it.
 */
public class USPAppStore {
}
