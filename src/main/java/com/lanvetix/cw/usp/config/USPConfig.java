package com.lanvetix.cw.usp.config;

import android.util.Log;

import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.model.DownloadSpec;
import net.lanvetix.download_manager.model.meta.ItemGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher's settings. They come from the "configuration" object of the fetched configuration
 * (see README); until one arrives, and for every key it lacks, plain defaults apply: features off,
 * empty addresses.
 */
public class USPConfig {
    private static final String TAG = "USPConfig";

    private static volatile Settings sSettings = new Settings(null);
    private static volatile boolean sLoadedRemotely = false;
    private static final Map<String, IConfigurationParameters> sListeners = new ConcurrentHashMap<>();

    /**
     * With no service name the bundle becomes the current configuration (a null bundle keeps the
     * one there is). With a service name, that service's listener gets the bundle's services.
     */
    public void setConfigSettings(DownloadBundle bundle, String serviceName) {
        if (serviceName == null) {
            if (bundle != null && bundle.getTask() != null) {
                sSettings = new Settings(bundle.getTask().getSettings());
                sLoadedRemotely = true;
                Log.i(TAG, "configuration applied");
            }
            return;
        }
        IConfigurationParameters listener = sListeners.get(serviceName);
        if (listener != null && bundle != null && bundle.getTask() != null && bundle.getTask().getConfig() != null) {
            listener.onConfigurationChanged(bundle.getTask().getConfig());
        }
    }

    public static Settings getConfig() {
        return sSettings;
    }

    /**
     * One listener per service; a service registering again replaces its earlier listener.
     */
    public static void setConfigurationListener(IConfigurationParameters listener) {
        sListeners.put(((USP_ServiceControlInterface) listener).getName(), listener);
    }

    /**
     * The ping parameters used before any configuration is fetched: pinging on, no targets of its
     * own, no gateway or DNS pinging.
     */
    public static DownloadSpec getDefaultPingConfiguration() {
        ItemGroup ping = new ItemGroup();
        ping.setEnabled(true);
        ping.setGateway(false);
        ping.setDns(false);
        DownloadSpec spec = new DownloadSpec();
        spec.setPing(ping);
        return spec;
    }

    /**
     * True once a fetched configuration holds the content repeat mode.
     */
    public static boolean isLoadedRemotely_RepeatMode() {
        return sLoadedRemotely && getConfig().getContent().getRepeatMode().json.has("enabled");
    }

    /**
     * A read-only view of one JSON object of the configuration; absent keys give the defaults.
     */
    public static class Section {
        final JSONObject json;

        Section(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        String string(String key) {
            return json.optString(key, "");
        }

        boolean flag(String key) {
            return json.optBoolean(key, false);
        }

        List<String> strings(String key) {
            List<String> list = new ArrayList<>();
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.optString(i));
            }
            return list;
        }
    }

    public static class Settings extends Section {
        Settings(JSONObject json) {
            super(json);
        }

        public WebkitApp getWebkitApp() {
            return new WebkitApp(json.optJSONObject("webkit_app"));
        }

        public Messaging getMessagingConfig() {
            return new Messaging(json.optJSONObject("messaging"));
        }

        public Launcher getLauncherConfig() {
            return new Launcher(json.optJSONObject("launcher"));
        }

        public NetworkConfig getNetworkConfig() {
            return new NetworkConfig(json.optJSONObject("network"));
        }

        public NetworkSettings getNetworkSettings() {
            return new NetworkSettings(json.optJSONObject("network_settings"));
        }

        public Debug getDebug() {
            return new Debug(json.optJSONObject("debug"));
        }

        public HdmiCec getHdmiCec() {
            return new HdmiCec(json.optJSONObject("hdmi_cec"));
        }

        public Appearance getAppearance() {
            return new Appearance(json.optJSONObject("appearance"));
        }

        public Player getPlayer() {
            return new Player(json.optJSONObject("player"));
        }

        public PlayerConfig getPlayerConfig() {
            return new PlayerConfig(json.optJSONObject("player_config"));
        }

        public Features getFeatures() {
            return new Features(json.optJSONObject("features"));
        }

        public Logger getLoggerConfig() {
            return new Logger(json.optJSONObject("logger"));
        }

        public WebkitConsole getWebkitConsoleConfig() {
            return new WebkitConsole(json.optJSONObject("webkit_console"));
        }

        public Logging getLogging() {
            return new Logging(json.optJSONObject("logging"));
        }

        public Ota getOtaConfig() {
            return new Ota(json.optJSONObject("ota"));
        }

        public SystemConfig getSystemConfig() {
            return new SystemConfig(json.optJSONObject("system"));
        }

        public Credentials getCredentials() {
            return new Credentials(json.optJSONObject("credentials"));
        }

        public ConfigService getConfigService() {
            return new ConfigService(json.optJSONObject("config_service"));
        }

        /** The web app's own settings ("app"). */
        public AppSettings getAppSettings() {
            return new AppSettings(json.optJSONObject("app"));
        }

        /** The log collector the web app uses ("log_collector"). */
        public LogCollector getLogCollector() {
            return new LogCollector(json.optJSONObject("log_collector"));
        }

        /** The screen settings ("screen"). */
        public Screen getScreen() {
            return new Screen(json.optJSONObject("screen"));
        }

        /** The content playback settings ("content"). */
        public Content getContent() {
            return new Content(json.optJSONObject("content"));
        }

        /** The settings app ("settings_app"). */
        public SettingsApp getSettingsApp() {
            return new SettingsApp(json.optJSONObject("settings_app"));
        }
    }

    public static class WebkitApp extends Section {
        WebkitApp(JSONObject json) {
            super(json);
        }

        public String getDefaultUrl() {
            return string("default_url");
        }

        public String getDefaultName() {
            return string("default_name");
        }

        public boolean isAppendDeviceId() {
            return flag("append_device_id");
        }

        public boolean isLoaderEnabled() {
            return flag("loader_enabled");
        }
    }

    public static class Messaging extends Section {
        Messaging(JSONObject json) {
            super(json);
        }

        public boolean isRealtimeMessagingEnabled() {
            return flag("realtime_enabled");
        }

        public String getRealtimeMessagingUrl() {
            return string("realtime_url");
        }

        public RabbitMQ getRabbitMQConfig() {
            return new RabbitMQ(json.optJSONObject("rabbitmq"));
        }
    }

    public static class RabbitMQ extends Section {
        RabbitMQ(JSONObject json) {
            super(json);
        }

        public boolean isEnabled() {
            return flag("enabled");
        }

        public String getExchange() {
            return string("exchange");
        }

        /** The AMQP URI of the broker. */
        public String getUri() {
            return string("uri");
        }
    }

    public static class Launcher extends Section {
        Launcher(JSONObject json) {
            super(json);
        }

        public boolean isDebugEnabled() {
            return flag("debug");
        }

        public boolean isStartSystemSettingsEnabled() {
            return flag("start_system_settings");
        }
    }

    public static class NetworkConfig extends Section {
        NetworkConfig(JSONObject json) {
            super(json);
        }

        public boolean isNetworkActivityEnabled() {
            return flag("network_activity");
        }
    }

    public static class NetworkSettings extends Section {
        NetworkSettings(JSONObject json) {
            super(json);
        }

        public boolean isNetworkStateForced() {
            return flag("network_state_forced");
        }
    }

    public static class Debug extends Section {
        Debug(JSONObject json) {
            super(json);
        }

        public boolean isStrictModeEnabled() {
            return flag("strict_mode");
        }
    }

    public static class HdmiCec extends Section {
        HdmiCec(JSONObject json) {
            super(json);
        }

        public int getEnabledValue() {
            return json.optInt("enabled_value", 1);
        }
    }

    public static class Appearance extends Section {
        Appearance(JSONObject json) {
            super(json);
        }

        /** ARGB; the default 0 is transparent, so the players behind the web view show. */
        public int getBackgroundColor() {
            return json.optInt("background_color", 0);
        }
    }

    public static class Player extends Section {
        Player(JSONObject json) {
            super(json);
        }

        /** "exo_player" or "native". */
        public String getDefaultPlayerType() {
            return json.optString("default_player_type", "exo_player");
        }

        public AppSwitch getAppSwitch() {
            return new AppSwitch(json.optJSONObject("app_switch"));
        }

        public Legacy getLegacy() {
            return new Legacy(json.optJSONObject("legacy"));
        }
    }

    public static class AppSwitch extends Section {
        AppSwitch(JSONObject json) {
            super(json);
        }

        public boolean isStopPlayback() {
            return flag("stop_playback");
        }
    }

    public static class Legacy extends Section {
        Legacy(JSONObject json) {
            super(json);
        }

        public boolean isEnabled() {
            return flag("enabled");
        }
    }

    public static class PlayerConfig extends Section {
        PlayerConfig(JSONObject json) {
            super(json);
        }

        public List<String> getDelayedRenderingStartChannels() {
            return strings("delayed_rendering_start_channels");
        }

        public DrmConfig getDrmConfig() {
            return new DrmConfig(json.optJSONObject("drm"));
        }

        public RtpConfig getRtpConfig() {
            return new RtpConfig(json.optJSONObject("rtp"));
        }
    }

    public static class DrmConfig extends Section {
        DrmConfig(JSONObject json) {
            super(json);
        }

        public boolean isOfflineLicenseEnabled() {
            return flag("offline_license");
        }
    }

    public static class RtpConfig extends Section {
        RtpConfig(JSONObject json) {
            super(json);
        }

        public boolean isRtpJitterFixEnabled() {
            return flag("jitter_fix");
        }
    }

    public static class Features extends Section {
        Features(JSONObject json) {
            super(json);
        }

        public FeaturePlayer getPlayer() {
            return new FeaturePlayer(json.optJSONObject("player"));
        }
    }

    public static class FeaturePlayer extends Section {
        FeaturePlayer(JSONObject json) {
            super(json);
        }

        public boolean isAutoDefaultPlayer() {
            return flag("auto_default_player");
        }

        public boolean isDefaultPlayerEnabled() {
            return flag("default_player_enabled");
        }
    }

    public static class Content extends Section {
        Content(JSONObject json) {
            super(json);
        }

        /** The repeat mode ("repeat_mode"). */
        public RepeatMode getRepeatMode() {
            return new RepeatMode(json.optJSONObject("repeat_mode"));
        }
    }

    public static class RepeatMode extends Section {
        RepeatMode(JSONObject json) {
            super(json);
        }

        /** Content loops by default. */
        public boolean isEnabled() {
            return flag("enabled");
        }
    }

    public static class Logger extends Section {
        Logger(JSONObject json) {
            super(json);
        }

        public boolean isLoggingEnabled() {
            return flag("enabled");
        }

        /** One of V, D, I, W, E, F, S. */
        public String getLogLevel() {
            return json.optString("level", "I");
        }

        public boolean isAndroidLogsEnabled() {
            return flag("android_logs");
        }

        public String getEntryPoint() {
            return string("entry_point");
        }

        /** Tags each followed by "|", e.g. "TagA|TagB|". */
        public String getFilteredTags() {
            return string("filtered_tags");
        }

        public List<String> getFilteredLinePrefixes() {
            return strings("filtered_line_prefixes");
        }

        public List<String> getFilteredKeywords() {
            return strings("filtered_keywords");
        }
    }

    public static class Logging extends Section {
        Logging(JSONObject json) {
            super(json);
        }

        public boolean isWebkitConsoleEnabled() {
            return flag("webkit_console");
        }
    }

    public static class WebkitConsole extends Section {
        WebkitConsole(JSONObject json) {
            super(json);
        }

        public List<String> getExcludedAppNames() {
            return strings("excluded_app_names");
        }

        public List<String> getExcludedAppUrls() {
            return strings("excluded_app_urls");
        }

        /** Levels each followed by "|", e.g. "ERROR|WARNING|". */
        public String getLogLevels() {
            return string("log_levels");
        }
    }

    public static class Ota extends Section {
        Ota(JSONObject json) {
            super(json);
        }

        public String getCheckConfigUrl() {
            return string("check_config_url");
        }

        /** Test mode: check every 5 s, no postponing. */
        public boolean isTestMode() {
            return flag("test_mode");
        }

        /** Trust every TLS certificate of the OTA server. */
        public boolean isTrustAllCertificates() {
            return flag("trust_all_certificates");
        }

        /** The OTA update check URL. */
        public String getUpdateUrl() {
            return string("update_url");
        }
    }

    public static class SystemConfig extends Section {
        SystemConfig(JSONObject json) {
            super(json);
        }

        public boolean isRestartMediaOnScreenOn() {
            return flag("restart_media_on_screen_on");
        }
    }

    public static class Credentials extends Section {
        Credentials(JSONObject json) {
            super(json);
        }

        public String getUsername() {
            return string("username");
        }

        public String getPassword() {
            return string("password");
        }
    }

    public static class ConfigService extends Section {
        ConfigService(JSONObject json) {
            super(json);
        }

        public String getUrl() {
            return string("url");
        }
    }

    public static class AppSettings extends Section {
        AppSettings(JSONObject json) {
            super(json);
        }

        public String getApiUrl() {
            return string("api_url");
        }

        public String getAppId() {
            return string("app_id");
        }

        public String getAppUrl() {
            return string("app_url");
        }

        public boolean isFavoriteEnabled() {
            return flag("favorite_enabled");
        }

        public boolean isMenuEnabled() {
            return flag("menu_enabled");
        }

        public boolean isWizardEnabled() {
            return flag("wizard_enabled");
        }
    }

    public static class LogCollector extends Section {
        LogCollector(JSONObject json) {
            super(json);
        }

        public String getUrl() {
            return string("url");
        }
    }

    public static class Screen extends Section {
        Screen(JSONObject json) {
            super(json);
        }

        /** The default screen timeout in seconds, as text. */
        public String getDefaultTimeout() {
            return string("default_timeout");
        }
    }

    public static class SettingsApp extends Section {
        SettingsApp(JSONObject json) {
            super(json);
        }

        /** The settings app's package id. */
        public String getId() {
            return string("id");
        }
    }
}
