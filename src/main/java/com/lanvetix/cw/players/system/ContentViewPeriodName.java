/*
 * Names the timed stages of a content view session, each with a lowercase label from getName.
 */
package com.lanvetix.cw.players.system;

public enum ContentViewPeriodName {
    zap("zap"), init("init"), play_list("play_list"), first_chunk_list("first_chunk_list"), first_chunk("first_chunk");
    private String name;

    private ContentViewPeriodName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }
    
}
