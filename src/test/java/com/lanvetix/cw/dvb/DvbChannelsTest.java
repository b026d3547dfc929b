package com.lanvetix.cw.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.tv.TvContract;

import com.lanvetix.cw.bridge.system.USPDVBJsInterface;
import com.lanvetix.cw.launcher.Launcher;

import org.beacon.inputsource.BEACONReceiver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DvbChannelsTest {

    /**
     * The guide calls wrap their entries in an object under "programme"; this returns that array.
     */
    private static JSONArray programmes(String json) throws Exception {
        return new JSONObject(json).getJSONArray("programme");
    }

    @Test
    public void channelsTheirProgrammesAndTheCurrentOnesComeFromTheTvProvider() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());
        USPDVBJsInterface dvb = (USPDVBJsInterface) shadowOf(launcher.appView()).getJavascriptInterface("dvbInterface");

        // The second row of service 101 is dropped, and "3-1" is no channel number.
        JSONArray channels = new JSONArray(dvb.getChannels());
        assertEquals(3, channels.length());
        assertEquals("{\"id\":\"dvb://1\",\"url\":\"dvb://org.beacon.inputsource/.DvbcInputService:101:1:false\","
                + "\"name\":\"Stand-in News\",\"service_id\":\"101\",\"audio_only\":false,\"number\":\"1\"}",
                channels.getJSONObject(0).toString().replace("\\/", "/"));
        assertTrue(channels.getJSONObject(2).getBoolean("audio_only"));
        // The third channel is audio only, and its number is JSON null rather than a string.
        assertTrue(channels.getJSONObject(2).isNull("number"));

        JSONArray news = programmes(dvb.getEPG("1"));
        assertEquals(2, news.length());
        JSONObject first = news.getJSONObject(0);
        assertEquals("Morning News", first.getString("title"));
        assertEquals("NEWS", first.getString("category"));
        assertEquals("6", first.getString("rating"));
        assertEquals("dvb://1", first.getJSONObject("@attributes").getString("channel"));
        // A rating outside the DVB scheme is left out.
        assertTrue(news.getJSONObject(1).isNull("rating"));

        // The window runs from now + 35 × 60000 ms to now + 40 × 60000 ms, i.e. 35 to 40 minutes
        // ahead, and only the Weather programme falls in it.
        long now = System.currentTimeMillis();
        JSONArray window = programmes(dvb.getEPG("1", String.valueOf(now + 35 * 60000), String.valueOf(now + 40 * 60000)));
        assertEquals(1, window.length());
        assertEquals("Weather", window.getJSONObject(0).getString("title"));

        // Three numbers are asked for but two programmes come back, so one of them yields nothing;
        // the second entry carries the rating 16.
        JSONArray current = programmes(dvb.getCurrentProgram("[\"1\",\"2\",\"3\"]"));
        assertEquals(2, current.length());
        assertEquals("Late Film", current.getJSONObject(1).getString("title"));
        assertEquals("16", current.getJSONObject(1).getString("rating"));

        // The full id is not taken as a channel number, and a bare "1" instead of a JSON array
        // yields "[]" too.
        assertEquals("[]", dvb.getEPG("dvb://1"));
        assertEquals("[]", dvb.getCurrentProgram("1"));

        // A name with quotes stays one JSON string.
        ContentValues kids = new ContentValues();
        // The row carries the running receiver's input id, so the bridge lists it after the three
        // earlier channels, at index 3.
        kids.put(TvContract.Channels.COLUMN_INPUT_ID, BEACONReceiver.running().inputId());
        kids.put(TvContract.Channels.COLUMN_SERVICE_ID, 104);
        kids.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "Kids \"Fun\"");
        launcher.activity.getContentResolver().insert(TvContract.Channels.CONTENT_URI, kids);
        assertEquals("Kids \"Fun\"", new JSONArray(dvb.getChannels()).getJSONObject(3).getString("name"));
    }
}
