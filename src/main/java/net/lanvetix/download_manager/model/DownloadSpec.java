package net.lanvetix.download_manager.model;

import net.lanvetix.download_manager.model.meta.Counters;
import net.lanvetix.download_manager.model.meta.ItemGroup;
import net.lanvetix.download_manager.model.meta.ResponseHeader;

/**
 * The "services" of the configuration: the NTP, ADB and ping settings. All three start null, and
 * setters store the given reference.
 */
public class DownloadSpec {
    private Counters ntp;
    private ResponseHeader adb;
    private ItemGroup ping;

    public ResponseHeader getAdb() {
        return adb;
    }

    public Counters getNtp() {
        return ntp;
    }

    public ItemGroup getPing() {
        return ping;
    }

    public void setAdb(ResponseHeader adb) {
        this.adb = adb;
    }

    public void setNtp(Counters ntp) {
        this.ntp = ntp;
    }

    public void setPing(ItemGroup ping) {
        this.ping = ping;
    }

}
