package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the system's TV provider (authority android.media.tv), where the box's TV inputs
 * keep the channels and programmes they found. It holds them in an in-memory SQLite database,
 * written by the input app stand-in after a scan, and answers queries with their projection and
 * selection; programme URIs may also name a channel and a start/end time window.
 */
public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY, input_id TEXT, service_id INTEGER, service_type TEXT,"
                + " display_name TEXT, display_number TEXT)");
        db.execSQL("CREATE TABLE program (_id INTEGER PRIMARY KEY, channel_id INTEGER, start_time_utc_millis INTEGER,"
                + " end_time_utc_millis INTEGER, title TEXT, long_description TEXT, content_rating TEXT, canonical_genre TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (selection != null) {
            where.add("(" + selection + ")");
            args.addAll(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
        }
        if (uri.getPathSegments().size() > 1) {
            where.add("_id = ?");
            args.add(uri.getLastPathSegment());
        }
        String channel = uri.getQueryParameter(TvContract.PARAM_CHANNEL);
        if (channel != null) {
            where.add("channel_id = ?");
            args.add(channel);
        }
        String start = uri.getQueryParameter(TvContract.PARAM_START_TIME);
        String end = uri.getQueryParameter(TvContract.PARAM_END_TIME);
        if (start != null && end != null) {
            // Programmes that overlap the window.
            where.add("start_time_utc_millis <= ? AND end_time_utc_millis >= ?");
            args.add(end);
            args.add(start);
        }
        return db.query(table(uri), projection, where.isEmpty() ? null : TextUtils.join(" AND ", where),
                args.toArray(new String[0]), null, null, sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
