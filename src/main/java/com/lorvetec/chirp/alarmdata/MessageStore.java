/*
 * Keeps received readings in a local SQLite table named messages, with one row per reading keyed
 * by its timestamp and holding its date, display address, text and a JSON payload in column pi.
 * insert writes a row without an address, and updatePayload later sets the payload and the address
 * together. queryGrouped returns list rows with header rows mixed in, and findMessage and
 * findPreviousPayload turn rows back into objects. DbHelper creates the table on first database
 * access.
 */
package com.lorvetec.chirp.alarmdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lorvetec.chirp.PropertyAddress;
import com.lorvetec.chirp.reading.ExpiryInfo;
import com.lorvetec.chirp.reading.Reading;

public class MessageStore {

    private final DbHelper helper;

    public MessageStore(Context context) {
        helper = new DbHelper(context);
    }

    public int count() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(id) FROM messages", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public long insert(Reading reading) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The timestamp is the primary key, so a second reading with the same timestamp is not
        // stored and insert returns -1.
        cv.put("id", reading.getTimestamp());
        cv.put("date",reading.getDateString());
        cv.put("message", reading.toString());
        // The payload starts from fromJson(null) and gets alarmNo only when the reading carries
        // replacement information.
        PropertyAddress payload = PropertyAddress.fromJson(null);
        ExpiryInfo expiryInfo = reading.getReplacement();
        if (expiryInfo != null) {
            payload.put("alarmNo", expiryInfo.code);
        }
        cv.put("pi", payload.toString());
        return db.insert("messages",null, cv);
    }

    public Cursor queryGrouped(int groupBy) {
        SQLiteDatabase db = helper.getWritableDatabase();
        final Cursor selectRowsFromDb;
        if (groupBy == 0) {
            // Adds a header for each run of consecutive rows sharing an address: prev_address is
            // the address of the next newer row, and a header with _id = id + 1 is emitted when
            // that address differs or there is no newer row. Ids 10 A, 20 A, 30 B give headers 21
            // A and 31 B, ordered 31, 30, 21, 20, 10. Header rows carry '---' in message and pi.
            selectRowsFromDb =
                    db.rawQuery("SELECT _id, key as address, '---' as message, '---' as pi FROM (" +
                            "     SELECT id + 1 AS _id," +
                            "         COALESCE(address, '') as key," +
                            "         (SELECT COALESCE(b.address, '')" +
                            "          FROM messages b" +
                            "          WHERE b.id > a.id" +
                            "          ORDER BY id ASC LIMIT 1) AS prev_address" +
                            "     FROM messages a" +
                            "     WHERE key != prev_address or prev_address is null" +
                            "     ORDER BY _id DESC)" +
                            " UNION " +
                            "SELECT id as _id, COALESCE(messages.address, ''), message, pi FROM messages ORDER BY _id DESC",
                            null
                    );
        } else if (groupBy == 1) {
            // Adds one header per date whose _id is one above that date's largest rowid, which
            // equals id because id is an INTEGER PRIMARY KEY; sorting by date, then _id
            // descending, puts each header before its date's messages.
            selectRowsFromDb =
                    db.rawQuery(
                            "SELECT MAX(rowid) + 1 as _id, date, '---' as message, '---' as pi " +
                            " FROM messages" +
                            " GROUP BY date " +
                            "UNION " +
                            "SELECT id as _id, date, message, pi FROM messages ORDER BY date DESC, _id DESC",
                            null
                    );
        } else {
            throw new UnsupportedOperationException("Unexpected groupMode=" + groupBy);
        }
        return selectRowsFromDb;
    }

    public StoredMessage findMessage(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT message, pi FROM messages WHERE id=?",
                new String[] { String.valueOf(id) });
        StoredMessage result;
        // Returns null when no row has this id.
        if (c.moveToFirst()) {
            result = new StoredMessage(c.getString(0), c.getString(1));
        } else {
            result = null;
        }
        c.close();
        return result;
    }

    public void updatePayload(long id, PropertyAddress payload) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("pi", payload.toString());
        // The address column is filled only here, from the payload, and both the address grouping
        // and countDistinctAddresses read it.
        contentValues.put("address", payload.getDisplayAddress());
        db.update("messages", contentValues, "id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteByIds(long[] ids) {
        String[] quoteds = new String[ids.length];
        String[] idsAsStrings = new String[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            // One placeholder per id keeps the ids as bound arguments: {5, 7} gives "id IN (?,?)".
            quoteds[i] = "?";
            idsAsStrings[i] = String.valueOf(ids[i]);
        }
        String wherePart = "id IN (" + TextUtils.join(",", quoteds) + ")";
        helper.getReadableDatabase().delete("messages", wherePart, idsAsStrings);
    }

    public int countDistinctAddresses(long[] ids) {
        String[] quoteds = new String[ids.length];
        String[] idsAsStrings = new String[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            quoteds[i] = "?";
            idsAsStrings[i] = String.valueOf(ids[i]);
        }
        // COUNT(DISTINCT) skips NULL, so rows whose address was never set by updatePayload are not
        // counted.
        String sql = "SELECT COUNT(DISTINCT address) FROM messages WHERE id IN (" + TextUtils.join(",", quoteds) + ")";
        Cursor c = helper.getReadableDatabase().rawQuery(sql, idsAsStrings);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public PropertyAddress findPreviousPayload(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Takes the newest row with a strictly smaller id and returns null when this is the oldest
        // row.
        Cursor c = db.rawQuery("SELECT pi FROM messages WHERE id < ? ORDER BY id desc LIMIT 1", new String[]{String.valueOf(id)});
        PropertyAddress payload;
        if (c.moveToFirst()) {
            payload = PropertyAddress.fromJson(c.getString(0));
        } else {
            payload = null;
        }
        c.close();
        return payload;
    }

    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            // Schema version 1; a version change in either direction reaches onUpgrade, which
            // throws.
            super(context, "AudioLink.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, date TEXT,address TEXT,message TEXT, pi TEXT  )");
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Both fields are parsed from the stored text on construction; as an inner class it needs a
     * MessageStore instance.
     */
    public class StoredMessage {
        public final Reading message;
        public final PropertyAddress payload;
        public StoredMessage(String messageText, String payloadJson) {
            message = Reading.parse(messageText);
            payload = PropertyAddress.fromJson(payloadJson);
        }
    }
}
