/*
 * Declares the id-based show, hide and relative-layout calls that USPPlayerJS applies to a
 * player's view or layout.
 */
package com.lanvetix.cw.bridge.player;

public interface USPPlayerViewJSInterface {
    void hide(String strUUID);

    void show(String strUUID);

    void setRelativeLayout(String strUUID, int width, int height, boolean centerInParent, boolean centerHorizontal, boolean centerVertical,
                           boolean alignLeft, boolean alignTop, boolean alignRight, boolean alignBottom);
}
