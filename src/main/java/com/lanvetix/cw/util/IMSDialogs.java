package com.lanvetix.cw.util;

/**
 * Told when the OK button of an MSDialogs dialog is pressed.
 */
public interface IMSDialogs {
    void onOkClick(String message);
}
