/*
 * Stores cache rows in one SQLite table through a single shared helper. Callers turn a
 * CachedApiCall into a row with insert, which writes the new row id back into the object; update
 * and deleteItem then find that row by the id. Reads go through the selection-based query, which
 * builds a fresh CachedApiCall for each row. The two convenience queries narrow rows by the "name"
 * column.
 */
package velverix.context.rules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's cache: one table whose "name" column tells which logical table a row belongs to and
 * whose "lastused" column holds the api call name of a cached call.
 */
public class CacheDatabase extends SQLiteOpenHelper {
    /**
     * File name of the SQLite database, created under the app's database folder on first use.
     */
    private static final String DB_NAME = "velverix_cache.db";
    private static final String TABLE = "cache";
    /**
     * The one helper for the whole process, created lazily by getInstance.
     */
    private static CacheDatabase instance;

    /**
     * Values of the "name" column: query(CacheTable, ...) matches on toString(), which for these
     * constants is the constant's own name.
     */
    public enum CacheTable {
        ECachedApiCallsTbl, ECampaignHistoryTbl, EAppFeedbackCmpTbl, EAppPushCmpTbl, EAppInAppCmpTbl,
        EAppRatingCmpTbl, EAppSurveyCmpTbl, EAppAtRiskCmpTbl, EAppFunnelCmpTbl
    }

    /**
     * Schema version 1; onUpgrade does nothing, so a higher version would keep the old table as it
     * is.
     */
    private CacheDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * synchronized so two threads calling at once still get the same helper; the application
     * context is kept so no Activity is held for the life of the process.
     */
    public static synchronized CacheDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every kind of row shares this one column set; columns a kind does not use just hold
        // whatever its CachedApiCall fields held.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "lastused INTEGER, type INTEGER, data TEXT, timestamp INTEGER, package TEXT, "
                + "event TEXT, shown INTEGER, lastshown INTEGER, firstshown INTEGER, showtotal INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Maps every field except the id onto its column, so insert lets SQLite assign _id and update
     * never changes it.
     */
    private ContentValues toValues(CachedApiCall item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getTableName());
        values.put("lastused", item.getApiCallName());
        values.put("type", item.getType());
        values.put("data", item.getData());
        values.put("timestamp", item.getTimestamp());
        values.put("package", item.getPackageName());
        values.put("event", item.getEventType());
        values.put("shown", item.getShownCount());
        values.put("lastshown", item.getLastShownTime());
        values.put("firstshown", item.getFirstShownTime());
        values.put("showtotal", item.getShowTotal());
        return values;
    }

    /**
     * SQLite returns -1 when the insert fails, and that -1 is stored as the item's id as well.
     */
    public long insert(CachedApiCall item) {
        long id = getWritableDatabase().insert(TABLE, null, toValues(item));
        item.setId(id);
        return id;
    }

    /**
     * Rewrites every column of the row whose _id equals the item's id; an item never inserted
     * still has id -1, matches no row and returns 0.
     */
    public int update(CachedApiCall item) {
        return getWritableDatabase().update(TABLE, toValues(item), "_id = ?",
                new String[]{String.valueOf(item.getId())});
    }

    /**
     * Returns the number of deleted rows: 1 for a stored item, 0 when the id matches nothing.
     */
    public int deleteItem(CachedApiCall item) {
        return getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(item.getId())});
    }

    /**
     * selection and selectionArgs go to SQLite as given; a null selection returns every row of
     * every logical table.
     */
    public List<CachedApiCall> query(String selection, String[] selectionArgs, String orderBy) {
        List<CachedApiCall> items = new ArrayList<>();
        // With no order given, rows come back by _id, which AUTOINCREMENT makes the order of
        // insertion.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null,
                orderBy != null && orderBy.length() > 0 ? orderBy : "_id");
        try {
            while (cursor.moveToNext()) {
                CachedApiCall item = new CachedApiCall();
                // getColumnIndexOrThrow throws if a column is missing, instead of reading a wrong
                // index.
                item.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                item.setTableName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                item.setApiCallName(cursor.getInt(cursor.getColumnIndexOrThrow("lastused")));
                item.setType(cursor.getLong(cursor.getColumnIndexOrThrow("type")));
                item.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                item.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                item.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("package")));
                item.setEventType(cursor.getString(cursor.getColumnIndexOrThrow("event")));
                item.setShownCount(cursor.getInt(cursor.getColumnIndexOrThrow("shown")));
                item.setLastShownTime(cursor.getLong(cursor.getColumnIndexOrThrow("lastshown")));
                item.setFirstShownTime(cursor.getLong(cursor.getColumnIndexOrThrow("firstshown")));
                item.setShowTotal(cursor.getInt(cursor.getColumnIndexOrThrow("showtotal")));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Every row of one logical table, at most limit rows when limit is above 0.
     */
    public List<CachedApiCall> query(CacheTable table, int limit, String orderBy) {
        // Matches the enum's name exactly in the "name" column, e.g. "EAppPushCmpTbl".
        List<CachedApiCall> items = query("name = ?", new String[]{table.toString()}, orderBy);
        // The limit is applied after every matching row has been read; with limit 3 and 5 rows the
        // first 3 in order are returned, and limit 0 or below returns all.
        return limit > 0 && items.size() > limit ? items.subList(0, limit) : items;
    }

    /**
     * Every campaign row, of whichever campaign table.
     */
    public List<CachedApiCall> queryAll() {
        // The pattern matches names that end in "CmpTbl", which among the CacheTable values are
        // the seven campaign tables.
        return query("name LIKE ?", new String[]{"%CmpTbl"}, null);
    }
}
