package com.lanvetix.cw.usp.config.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.model.DownloadEntry;
import net.lanvetix.download_manager.model.DownloadSpec;
import net.lanvetix.download_manager.model.DownloadTask;
import net.lanvetix.download_manager.model.meta.Counters;
import net.lanvetix.download_manager.model.meta.ItemGroup;
import net.lanvetix.download_manager.model.meta.KeyValueLabel;
import net.lanvetix.download_manager.model.meta.ResponseHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the fetched configuration (its shape is in the README) into a DownloadBundle: "apps" into
 * the entries, "configuration" into the task with its settings, and its "services" into the
 * task's DownloadSpec.
 */
public class JSONConfigurationParser {
    private static final String TAG = "JSONConfigurationParser";

    /**
     * Null when the text is not a JSON object. Absent parts stay null in the bundle.
     */
    public static DownloadBundle JSONParser(String json) {
        try {
            JSONObject root = new JSONObject(json);
            DownloadBundle bundle = new DownloadBundle();
            JSONArray apps = root.optJSONArray("apps");
            if (apps != null) {
                List<DownloadEntry> entries = new ArrayList<>();
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    DownloadEntry entry = new DownloadEntry();
                    entry.setPackageId(app.optString("package_id"));
                    entry.setPackageUrl(app.optString("package_url"));
                    entry.setVersionCode(app.optInt("version_code"));
                    entry.setVersionName(app.optString("version_name"));
                    entry.setMd5(app.optString("md5"));
                    entries.add(entry);
                }
                bundle.setEntries(entries);
            }
            JSONObject configuration = root.optJSONObject("configuration");
            if (configuration != null) {
                DownloadTask task = new DownloadTask();
                task.setSettings(configuration);
                JSONObject services = configuration.optJSONObject("services");
                if (services != null) {
                    task.setConfig(parseServices(services));
                }
                bundle.setTask(task);
            }
            return bundle;
        } catch (JSONException e) {
            Log.e(TAG, "Invalid configuration JSON: " + e.getMessage());
            return null;
        }
    }

    private static DownloadSpec parseServices(JSONObject services) throws JSONException {
        DownloadSpec spec = new DownloadSpec();
        JSONObject ping = services.optJSONObject("ping");
        if (ping != null) {
            ItemGroup group = new ItemGroup();
            group.setEnabled(ping.optBoolean("enabled"));
            group.setGateway(ping.optBoolean("gateway"));
            group.setDns(ping.optBoolean("dns"));
            List<KeyValueLabel> targets = new ArrayList<>();
            JSONArray array = ping.optJSONArray("targets");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject target = array.getJSONObject(i);
                KeyValueLabel item = new KeyValueLabel();
                item.setName(target.optString("name"));
                item.setType(target.optString("type"));
                item.setIp(target.optString("ip"));
                targets.add(item);
            }
            group.setTargets(targets);
            spec.setPing(group);
        }
        JSONObject ntp = services.optJSONObject("ntp");
        if (ntp != null) {
            Counters counters = new Counters();
            counters.setEnabled(ntp.optBoolean("enabled"));
            counters.setUseNtp(ntp.optBoolean("use_ntp"));
            counters.setServer(ntp.optString("server"));
            counters.setTimeout(ntp.optInt("timeout", 5000));
            spec.setNtp(counters);
        }
        JSONObject adb = services.optJSONObject("adb");
        if (adb != null) {
            ResponseHeader header = new ResponseHeader();
            header.setEnabled(adb.optBoolean("enabled"));
            spec.setAdb(header);
        }
        return spec;
    }
}
