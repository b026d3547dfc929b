package net.lanvetix.download_manager.model;

import net.lanvetix.download_manager.model.meta.Counters;
import net.lanvetix.download_manager.model.meta.ItemGroup;
import net.lanvetix.download_manager.model.meta.ResponseHeader;

/**
 * Groups the summary counters, metadata header and timing group. All three start null, and setters
 * store the given reference.
 */
public class DownloadSpec {
    private Counters summary;
    private ResponseHeader metadata;
    private ItemGroup timing;

    public ResponseHeader getAdb() {
        return metadata;
    }

    public Counters getNtp() {
        return summary;
    }

    public ItemGroup getPing() {
        return timing;
    }

    public void setMetadata(ResponseHeader metadata) {
        this.metadata = metadata;
    }

    public void setSummary(Counters summary) {
        this.summary = summary;
    }

    public void setTiming(ItemGroup timing) {
        this.timing = timing;
    }

}
