package org.beacon.inputsource;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract;
import android.os.Handler;
import android.os.Looper;

import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.StubHttpServer;

/**
 * Stand-in for the vendor's DVB-C input app (org.beacon.inputsource) with the tuner and the
 * Cryptoguard smart card behind it, answering the launcher's broadcasts as that app does. The
 * cable network is stubs/data/tv/lineup.json. A scan of a frequency the network carries reports
 * its progress and writes the network's channels and programmes to the TV provider; other
 * frequencies fail. CAS requests are answered from the card's state (its PIN, maturity level,
 * strict parental mode and channel lock), teletext on/off and pause requests are kept, and a tuned
 * channel gets its signal readings and the CAS messages its stream carries.
 */
public class BEACONReceiver extends BroadcastReceiver {
    private static BEACONReceiver running;

    private final Context context;
    private final JSONObject lineup;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String pin;
    private int maturityLevel;
    public boolean strictParental;
    public boolean channelLocked;
    public boolean paused;
    public int teletext = -1;

    private BEACONReceiver(Context context) throws Exception {
        this.context = context;
        lineup = new JSONObject(new String(Files.readAllBytes(StubHttpServer.data("tv/lineup.json")), "UTF-8"));
        JSONObject card = lineup.getJSONObject("card");
        pin = card.getString("pin");
        maturityLevel = card.getInt("maturity_level");
    }

    /** Installs the app: the channels of its last scan are in the TV provider, and it listens. */
    public static BEACONReceiver start(Context context) throws Exception {
        running = new BEACONReceiver(context);
        running.writeChannels();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"dvbc.start.scan", "dvbc.stop.scan", "beacon.bm.reqcamenu", "beacon.bm.ttx", "beacon.bm.pause"}) {
            filter.addAction(action);
        }
        context.registerReceiver(running, filter);
        // The platform grants the vendor's privileged input app the TV input hardware permission;
        // under Robolectric it sends from the launcher's own package.
        shadowOf((Application) context.getApplicationContext()).grantPermissions("android.permission.TV_INPUT_HARDWARE");
        return running;
    }

    public static BEACONReceiver running() {
        return running;
    }

    public String inputId() {
        return lineup.optString("input_id");
    }

    @Override
    public void onReceive(Context ignored, Intent intent) {
        try {
            receive(intent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void receive(Intent intent) throws JSONException {
        switch (intent.getAction()) {
            case "dvbc.start.scan":
                scan(intent.getIntExtra("frequency", 0));
                break;
            case "dvbc.stop.scan":
                handler.removeCallbacksAndMessages(null);
                break;
            case "beacon.bm.reqcamenu":
                cas(intent);
                break;
            case "beacon.bm.ttx":
                teletext = intent.getIntExtra("execution", teletext);
                break;
            case "beacon.bm.pause":
                paused = true;
                break;
        }
    }

    private void scanStatus(String status, int progress, String error) {
        Intent intent = new Intent("dvbc.scan.status").putExtra("status", status).putExtra("progress", String.valueOf(progress));
        context.sendBroadcast(error == null ? intent : intent.putExtra("error", error));
    }

    private void scan(int frequency) throws JSONException {
        handler.removeCallbacksAndMessages(null);
        scanStatus("SCAN_START", 0, null);
        boolean carried = lineup.getJSONArray("frequencies").toString().matches(".*\\b" + frequency + "\\b.*");
        for (int step = 1; step <= 4; step++) {
            final int progress = step * 25;
            handler.postDelayed(() -> {
                if (!carried) {
                    handler.removeCallbacksAndMessages(null);
                    scanStatus("SCAN_FAILURE", progress, "No signal at " + frequency + " MHz");
                } else if (progress < 100) {
                    scanStatus("SCAN_START", progress, null);
                } else {
                    try {
                        writeChannels();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    scanStatus("SCAN_FINISH", progress, null);
                }
            }, step * 200L);
        }
    }

    /** Replaces the provider's channels and programmes with the network's. */
    private void writeChannels() throws JSONException {
        context.getContentResolver().delete(TvContract.Programs.CONTENT_URI, null, null);
        context.getContentResolver().delete(TvContract.Channels.CONTENT_URI, null, null);
        JSONArray channels = lineup.getJSONArray("channels");
        long now = System.currentTimeMillis();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId());
            values.put(TvContract.Channels.COLUMN_SERVICE_ID, channel.getInt("service_id"));
            values.put(TvContract.Channels.COLUMN_SERVICE_TYPE, channel.getString("type"));
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, channel.getString("name"));
            values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, channel.getString("number"));
            long id = Long.parseLong(context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values).getLastPathSegment());
            channel.put("_id", id);
            JSONArray programmes = channel.getJSONArray("programmes");
            for (int p = 0; p < programmes.length(); p++) {
                JSONObject programme = programmes.getJSONObject(p);
                long start = now + programme.getLong("start") * 60000;
                values = new ContentValues();
                values.put(TvContract.Programs.COLUMN_CHANNEL_ID, id);
                values.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, start);
                values.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, start + programme.getLong("minutes") * 60000);
                values.put(TvContract.Programs.COLUMN_TITLE, programme.getString("title"));
                values.put(TvContract.Programs.COLUMN_LONG_DESCRIPTION, programme.getString("desc"));
                values.put(TvContract.Programs.COLUMN_CONTENT_RATING, programme.getString("rating"));
                values.put(TvContract.Programs.COLUMN_CANONICAL_GENRE, programme.getString("category"));
                context.getContentResolver().insert(TvContract.Programs.CONTENT_URI, values);
            }
        }
    }

    /** The network's entry for a channel of the TV provider, null for an unknown one. */
    public JSONObject channel(long id) throws JSONException {
        JSONArray channels = lineup.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).optLong("_id") == id) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    /** What the tuner and the card report once a channel is tuned. */
    public void tuned(JSONObject channel) throws JSONException {
        paused = false;
        context.sendBroadcast(new Intent("beacon.bm.signalSQ").putExtra("quality", channel.getInt("quality"))
                .putExtra("strength", channel.getInt("strength")));
        if (channelLocked || channel.optInt("maturity") > maturityLevel) {
            context.sendBroadcast(new Intent("beacon.bm.sms").putExtra("msg_type", "pin_msg")
                    .putExtra("cryptoguard_msg_pin_text", "Enter your PIN").putExtra("cryptoguard_msg_pin_duration", 0)
                    .putExtra("cryptoguard_msg_pin_sid", channel.getInt("service_id")));
        }
        JSONArray messages = channel.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            Intent intent = new Intent("beacon.bm.sms");
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = message.get(key);
                if (value instanceof Integer) {
                    intent.putExtra(key, (int) value);
                } else {
                    intent.putExtra(key, value.toString());
                }
            }
            context.sendBroadcast(intent);
        }
    }

    private void reply(String type, boolean ret) {
        context.sendBroadcast(new Intent("beacon.bm.cryptoguardmenu").putExtra("type", type).putExtra("ret", ret)
                .putExtra("level", maturityLevel));
    }

    private void cas(Intent request) throws JSONException {
        boolean pinOk = pin.equals(request.getStringExtra("pincode"));
        JSONObject card = lineup.getJSONObject("card");
        switch (request.getStringExtra("camenu")) {
            case "cryptoguardmenuinfo":
                context.sendBroadcast(new Intent("beacon.bm.cryptoguardmenu").putExtra("type", "about_ca")
                        .putExtra("cryptoguard_info_card_version", card.getString("card_version"))
                        .putExtra("cryptoguard_info_card_number", card.getInt("card_number"))
                        .putExtra("cryptoguard_info_ird_number", card.getInt("ird_number"))
                        .putExtra("cryptoguard_info_ca_id", card.getInt("ca_id")));
                break;
            case "cryptoguardsubscription":
                String data = card.getString("subscriptions");
                context.sendBroadcast(new Intent("beacon.bm.cryptoguardmenu").putExtra("type", "subscription")
                        .putExtra("cryptoguard_subscriptiondata", data)
                        .putExtra("cryptoguard_subscriptioncount", data.split("\n").length - 1)
                        .putExtra("cryptoguard_subscriptionlength", data.length()));
                break;
            case "cryptoguard_change_pin":
                boolean changed = pin.equals(request.getStringExtra("oldpin")) && request.getStringExtra("newpin").matches("\\d{4}");
                if (changed) {
                    pin = request.getStringExtra("newpin");
                }
                reply("change_pin", changed);
                break;
            case "cryptoguard_verify_pin":
                reply("verify_pin", pinOk);
                break;
            case "cryptoguard_change_maturity_level":
                if (pinOk) {
                    maturityLevel = request.getIntExtra("age", maturityLevel);
                }
                reply("change_maturity_level", pinOk);
                break;
            case "cryptoguard_get_maturity_level":
                reply("get_maturity_level", true);
                break;
            case "cryptoguard_toggle_strict_parental_rating":
                strictParental ^= pinOk;
                reply("toggle_strict_parental_rating", pinOk);
                break;
            case "cryptoguard_lock_without_pin":
                channelLocked = true;
                reply("lock_without_pin", true);
                break;
            case "cryptoguard_unlock_using_pin":
                channelLocked &= !pinOk;
                reply("unlock_using_pin", pinOk);
                break;
        }
    }
}
