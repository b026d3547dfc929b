/*
 * Lifecycle states of a ContentViewPeriod with string labels; unknown precedes any start.
 */
package com.lanvetix.cw.players.system;

public enum ContentViewPeriodStatus {
    unknown("unknown"),started("started"),success("success"), error("error"), cancelled("cancelled");

    private  String status;
    private ContentViewPeriodStatus(String s){
        status = s;
    }

    public String getStatus(){
        return status;
    }
}
