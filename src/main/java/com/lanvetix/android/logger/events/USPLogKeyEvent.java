/*
 * Logs the fields of an Android KeyEvent at info level under the keyboard tag: the event's own
 * text as message, the action as a word, the key code with its constant name, and scan code, meta
 * state, flags and repeat count.
 */
package com.lanvetix.android.logger.events;

import android.view.KeyEvent;

import com.lanvetix.android.logger.USPLog;

public class USPLogKeyEvent {
    private static final String TAG = "USPKeyEvent";

    public static void log(KeyEvent keyEvent) {
        String tag = "keyboard";
        USPLog u = USPLog.getInstance(TAG, tag,
                String.format("%s", keyEvent));

        // Handle action type
        switch (keyEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                u.add("key_action", "DOWN"); break;
            case KeyEvent.ACTION_UP:
                u.add("key_action", "UP"); break;
            case KeyEvent.ACTION_MULTIPLE:
                u.add("key_action", "MULTIPLE"); break;
            default:
                // Any action other than the three listed constants ends up here.
                u.add("key_action", "UNKOWN");
        }

        u.add("key_code", keyEvent.getKeyCode());
        // keyCodeToString gives the constant name, e.g. 19 becomes KEYCODE_DPAD_UP.
        u.add("key_name", KeyEvent.keyCodeToString(keyEvent.getKeyCode()));
        u.add("scan_code", keyEvent.getScanCode());
        u.add("meta_state", keyEvent.getMetaState());
        u.add("flags", keyEvent.getFlags());
        u.add("repeat_count", keyEvent.getRepeatCount());

        u.i();
    }
}
