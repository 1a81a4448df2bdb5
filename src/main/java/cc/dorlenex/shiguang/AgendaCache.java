/*
 * Keeps a local copy of agenda events in SQLite, one row per owner and day, with each day's JSON
 * array sealed by LocalVault under the key "owner:day". store splits a fetched event list into the
 * days of an inclusive date range, replaces those rows and trims the owner to 63 rows. read opens
 * the rows in a date range and merges them into one Snapshot. onUpgrade seals the items already
 * stored by a version 1 database.
 */
package cc.dorlenex.shiguang;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AgendaCache extends SQLiteOpenHelper {
    AgendaCache(Context context) {
        super(context, "recent-agenda.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE days(owner TEXT,day TEXT,synced INTEGER,items TEXT,PRIMARY KEY(owner,day))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of versions makes opening the
        // database throw instead of leaving rows in an unknown format.
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Unexpected cache version");
        try (Cursor cursor = database.rawQuery("SELECT owner,day,items FROM days", null)) {
            // Rows are collected first and updated after the loop, so the table is not changed
            // while the cursor still walks it.
            ArrayList<Object[]> encrypted = new ArrayList<>();
            while (cursor.moveToNext()) {
                String owner = cursor.getString(0);
                String day = cursor.getString(1);
                // The key owner:day must be the same one that store and read use for this row.
                encrypted.add(new Object[]{LocalVault.seal(owner + ":" + day, cursor.getString(2)), owner, day});
            }
            for (Object[] row : encrypted) {
                database.execSQL("UPDATE days SET items=? WHERE owner=? AND day=?", row);
            }
        }
    }

    void clear(String owner) {
        getWritableDatabase().delete("days", "owner=?", new String[]{owner});
    }

    void store(String owner, LocalDate start, LocalDate end, JSONArray events) throws JSONException {
        LinkedHashMap<String, JSONArray> days = new LinkedHashMap<>();
        // Every day from start to end inclusive gets an entry even with no events, so a day whose
        // events all went away is overwritten with an empty array; a three-day range gives three
        // keys.
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            days.put(date.toString(), new JSONArray());
        }
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            // Events dated outside the range are dropped; an event without a date makes getString
            // throw JSONException before anything is written.
            JSONArray target = days.get(event.getString("date"));
            if (target != null) target.put(event);
        }
        SQLiteDatabase database = getWritableDatabase();
        // One timestamp for the whole batch, so rows written together tie on synced and the trim
        // below orders them by day.
        long synced = System.currentTimeMillis();
        database.beginTransaction();
        try {
            for (String date : days.keySet()) {
                ContentValues values = new ContentValues();
                values.put("owner", owner);
                values.put("day", date);
                values.put("synced", synced);
                String serialized = days.get(date).toString();
                // A day whose JSON is over 250000 characters is not cached, and its old row is
                // deleted so a stale copy is not read back.
                if (serialized.length() > 250000) {
                    database.delete("days", "owner=? AND day=?", new String[]{owner, date});
                } else {
                    values.put("items", LocalVault.seal(owner + ":" + date, serialized));
                    database.replaceOrThrow("days", null, values);
                }
            }
            // Keeps at most 63 rows per owner, newest sync first and later day first among equal
            // timestamps; it runs in the same transaction, so the writes and the trim commit
            // together.
            database.execSQL("DELETE FROM days WHERE owner=? AND day NOT IN (SELECT day FROM days WHERE owner=? ORDER BY synced DESC,day DESC LIMIT 63)",
                new Object[]{owner, owner});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    Snapshot read(String owner, LocalDate start, LocalDate end) throws JSONException {
        Snapshot snapshot = new Snapshot();
        String[] arguments = {owner, start.toString(), end.toString()};
        // BETWEEN on the yyyy-MM-dd strings from LocalDate.toString matches date order because
        // that text sorts the same way as the dates.
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT synced,items,day FROM days WHERE owner=? AND day BETWEEN ? AND ? ORDER BY day", arguments)) {
            while (cursor.moveToNext()) {
                JSONArray day = new JSONArray(LocalVault.open(owner + ":" + cursor.getString(2), cursor.getString(1)));
                snapshot.days++;
                // oldest is the earliest sync time among the returned days; when no row matches it
                // stays Long.MAX_VALUE and days is 0.
                snapshot.oldest = Math.min(snapshot.oldest, cursor.getLong(0));
                for (int index = 0; index < day.length(); index++) snapshot.events.put(day.getJSONObject(index));
            }
        }
        return snapshot;
    }

    /**
     * Result of read: the merged events in day order, the number of cached days found, and their
     * oldest sync time.
     */
    static final class Snapshot {
        final JSONArray events = new JSONArray();
        int days;
        long oldest = Long.MAX_VALUE;
    }
}
