/*
 * Tests the path from JSON text to a DownloadBundle through JSONConfigurationParser, and from the
 * bundle into USPConfig's settings through setConfigSettings. The first test uses the served
 * configuration file with its placeholders filled and an app entry added. The second covers
 * malformed JSON, a bundle with most sections absent and a null bundle. The third covers listeners
 * that receive service settings by name. USPConfig's settings are read back through static
 * getters, so each check sees what the latest setConfigSettings call stored.
 */
package com.lanvetix.cw.usp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.usp.config.data.JSONConfigurationParser;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.model.DownloadEntry;
import net.lanvetix.download_manager.model.DownloadSpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class USPConfigTest {

    /** A service that keeps the specs it is handed. */
    static class Listener implements IConfigurationParameters, USP_ServiceControlInterface {
        final List<DownloadSpec> specs = new ArrayList<>();
        final String name;
        Listener(String name) { this.name = name; }
        @Override public void onConfigurationChanged(DownloadSpec spec) { specs.add(spec); }
        @Override public boolean doStartOnUSPInit() { return false; }
        @Override public String getName() { return name; }
        @Override public int getRunningState() { return 0; }
        @Override public void setRunningState(int s) { }
        @Override public void setAutoStopAfter(int s) { }
        @Override public void setParameters(JSONObject p) { }
        @Override public void start(JSONObject p) { }
        @Override public void start(DownloadSpec s) { }
        @Override public void stop(String r) { }
    }

    /**
     * Reads configuration.json from the test server's data and fills its placeholders: three local
     * URLs on ports 8000 to 8002, messaging set to false, and empty realtime and ota values.
     */
    private static String servedConfiguration() throws Exception {
        return new String(Files.readAllBytes(StubHttpServer.data("configuration.json")), "UTF-8")
                .replace("${webapp}", "http://127.0.0.1:8000")
                .replace("${collector}", "http://127.0.0.1:8001")
                .replace("${checkconfig}", "http://127.0.0.1:8002")
                .replace("${messaging}", "false").replace("${realtime}", "").replace("${ota}", "");
    }

    @Test
    public void servedConfigurationBecomesTheBundleAndTheSettings() throws Exception {
        // An apps array is added on top of the served file so that the bundle has one entry to
        // check field by field.
        String json = new JSONObject(servedConfiguration()).put("apps", new org.json.JSONArray(
                "[{\"package_id\":\"com.example.app\",\"package_url\":\"http://127.0.0.1/app.apk\",\"version_code\":5,"
                        + "\"version_name\":\"1.0\",\"md5\":\"abc\"}]")).toString();
        DownloadBundle bundle = JSONConfigurationParser.JSONParser(json);

        DownloadEntry app = bundle.getEntries().get(0);
        assertEquals("com.example.app", app.getPackageId());
        assertEquals("http://127.0.0.1/app.apk", app.getPackageUrl());
        assertEquals(Integer.valueOf(5), app.getVersionCode());
        assertEquals("1.0", app.getVersionName());
        assertEquals("abc", app.getMd5());
        DownloadSpec services = bundle.getTask().getConfig();
        assertTrue(services.getPing().isEnabled());
        assertEquals("127.0.0.1", services.getPing().getTargets().get(0).getIp());
        assertTrue(services.getNtp().isEnabled());
        assertEquals(Integer.valueOf(2000), services.getNtp().getTimeout());
        assertFalse(services.getAdb().isEnabled());

        // Applying the bundle fills the settings that the following lines read back through
        // getConfig().
        new USPConfig().setConfigSettings(bundle, null);
        assertEquals("http://127.0.0.1:8000/index.html", USPConfig.getConfig().getWebkitApp().getDefaultUrl());
        assertTrue(USPConfig.getConfig().getWebkitApp().isLoaderEnabled());
        assertTrue(USPConfig.getConfig().getLauncherConfig().isDebugEnabled());
        assertEquals("http://127.0.0.1:8002/check_config", USPConfig.getConfig().getOtaConfig().getCheckConfigUrl());
        assertEquals("stand-in-tv", USPConfig.getConfig().getAppSettings().getAppId());
        // Repeat mode is flagged as loaded remotely even though the served value leaves it
        // disabled.
        assertTrue(USPConfig.isLoadedRemotely_RepeatMode());
        assertFalse(USPConfig.getConfig().getContent().getRepeatMode().isEnabled());
    }

    @Test
    public void badJsonGivesNullAndAbsentSectionsKeepTheirDefaults() throws Exception {
        // Malformed JSON must yield null rather than throw.
        assertNull(JSONConfigurationParser.JSONParser("{not json"));

        DownloadBundle bundle = JSONConfigurationParser.JSONParser("{\"configuration\":{\"launcher\":{\"debug\":true}}}");
        // With no apps or services section, both the entries and the service config are null.
        assertNull(bundle.getEntries());
        assertNull(bundle.getTask().getConfig());
        USPConfig config = new USPConfig();
        config.setConfigSettings(bundle, null);
        // A null bundle must be accepted and leave the previous settings in place, so debug stays
        // true.
        config.setConfigSettings(null, null);
        assertTrue(USPConfig.getConfig().getLauncherConfig().isDebugEnabled());
        // Absent sections keep their defaults: an empty URL, RabbitMQ off, CEC value 1, log level
        // "I", exo_player as the player type and no filtered keywords.
        assertEquals("", USPConfig.getConfig().getWebkitApp().getDefaultUrl());
        assertFalse(USPConfig.getConfig().getMessagingConfig().getRabbitMQConfig().isEnabled());
        assertEquals(1, USPConfig.getConfig().getHdmiCec().getEnabledValue());
        assertEquals("I", USPConfig.getConfig().getLoggerConfig().getLogLevel());
        assertEquals("exo_player", USPConfig.getConfig().getPlayer().getDefaultPlayerType());
        assertTrue(USPConfig.getConfig().getLoggerConfig().getFilteredKeywords().isEmpty());
        assertTrue(USPConfig.getDefaultPingConfiguration().getPing().isEnabled());
    }

    @Test
    public void eachServiceListenerGetsItsServicesOnlyWhenNamed() {
        Listener ping = new Listener("ping_service");
        Listener ntp = new Listener("ntp_service");
        // ping is registered twice and ntp once; neither may receive a spec for a name that is not
        // its own.
        USPConfig.setConfigurationListener(ping);
        USPConfig.setConfigurationListener(ntp);
        USPConfig.setConfigurationListener(ping);
        DownloadBundle bundle = JSONConfigurationParser.JSONParser("{\"configuration\":{\"services\":{\"ntp\":{\"enabled\":true}}}}");

        // Naming "ntp_service" must hand the ntp listener the bundle's own services object,
        // checked by identity, and give ping nothing.
        new USPConfig().setConfigSettings(bundle, "ntp_service");
        // An empty configuration named for ping_service must leave ping with no specs.
        new USPConfig().setConfigSettings(JSONConfigurationParser.JSONParser("{}"), "ping_service");

        assertEquals(1, ntp.specs.size());
        assertSame(bundle.getTask().getConfig(), ntp.specs.get(0));
        assertTrue(ping.specs.isEmpty());
    }
}
