package com.lanvetix.cw.bridge.player;

/**
 * Show, hide and layout calls for the player with the given id.
 */
public interface USPPlayerViewJSInterface {
    void hide(String strUUID);

    void show(String strUUID);

    void setRelativeLayout(String strUUID, int left, int top, boolean right, boolean bottom, boolean hideNativeJSD,
                           boolean playNative, boolean displayError, boolean useRatio, boolean n);
}
