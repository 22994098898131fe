/*
 * Keeps the download records in one SQLite table and turns each row into a DownloadItem. Because
 * the ready column does double duty, callers find a queued row by its download id (deleteByReady,
 * getReadyStatus) and a finished one by comparing with READY. All reads go through query, then
 * through one for a single row or list for every match, and finally through item, which reads the
 * six columns by position.
 */
package pk.norlavex.playit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads, one row each. The ready column holds the DownloadManager id while the download is
 * queued, and "1" once the video is downloaded. Lookups of one row throw when there is none.
 */
public class DownloadsDatabase extends SQLiteOpenHelper {

    /**
     * Any other value in ready, whether a download id or null, counts as not yet downloaded.
     */
    private static final String READY = "1";
    /**
     * item reads the columns by index in this order, so any reordering here must be matched there.
     */
    private static final String COLUMNS = "uid, title, video, drama, thumbnail, ready";

    public DownloadsDatabase(Context context) {
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets createTable run this again on a database that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (uid TEXT, title TEXT, video TEXT, drama TEXT, thumbnail TEXT, ready TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createTable() {
        // getWritableDatabase already runs onCreate when it first creates the file, so this call
        // does nothing while the table exists.
        onCreate(getWritableDatabase());
    }

    /**
     * ready is stored as given, either the download id or READY. Nothing stops two rows for one
     * uid; single-row lookups then return whichever row the query yields first.
     */
    public void insertDownload(DownloadItem item, String ready) {
        ContentValues values = new ContentValues();
        values.put("uid", item.getUid());
        values.put("title", item.getTitle());
        values.put("video", item.getVideoName());
        values.put("drama", item.getDramaName());
        values.put("thumbnail", item.getThumbnailName());
        values.put("ready", ready);
        getWritableDatabase().insert("downloads", null, values);
    }

    public DownloadItem getReadyDownload(String uid) {
        return one("uid = ? AND ready = ?", uid, READY);
    }

    public DownloadItem getDownloadById(String uid) {
        return one("uid = ?", uid);
    }

    public DownloadItem getDownloadByFile(String fileName) {
        return one("video = ?", fileName);
    }

    /**
     * Marks the item's video file as downloaded.
     */
    public void updateDownload(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("ready", READY);
        // Matches on the video file name, not the uid, so every row with that file name is marked
        // downloaded.
        getWritableDatabase().update("downloads", values, "video = ?", new String[]{item.getVideoName()});
    }

    public void deleteDownload(String uid) {
        getWritableDatabase().delete("downloads", "uid = ?", new String[]{uid});
    }

    public void deleteByReady(String downloadId) {
        // Removes the rows whose ready column holds this download id. Passing READY would remove
        // every finished download.
        getWritableDatabase().delete("downloads", "ready = ?", new String[]{downloadId});
    }

    public List<DownloadItem> getReadyDownloads() {
        return list("ready = ?", READY);
    }

    public List<DownloadItem> getQueuedDownloads() {
        // SQL <> never matches NULL, so a row whose ready is null appears in neither the ready
        // list nor the queued list.
        return list("ready <> ?", READY);
    }

    /**
     * Downloaded videos whose title contains the query.
     */
    public List<DownloadItem> searchDownloads(String query) {
        // The query becomes a LIKE pattern: "ep" gives "%ep%". A % or _ in the query acts as a
        // wildcard.
        return list("ready = ? AND title LIKE ?", READY, "%" + query + "%");
    }

    /**
     * The ready column of the uid's row: the DownloadManager id while it is queued.
     */
    public String getReadyStatus(String uid) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ready FROM downloads WHERE uid = ?", new String[]{uid});
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public boolean hasReadyDownload(String uid) {
        return !list("uid = ? AND ready = ?", uid, READY).isEmpty();
    }

    public boolean hasUnfinishedDownload(String uid) {
        return !list("uid = ? AND ready <> ?", uid, READY).isEmpty();
    }

    private DownloadItem one(String where, String... args) {
        Cursor cursor = query(where, args);
        try {
            cursor.moveToFirst();
            return item(cursor);
        } finally {
            cursor.close();
        }
    }

    private List<DownloadItem> list(String where, String... args) {
        List<DownloadItem> items = new ArrayList<DownloadItem>();
        Cursor cursor = query(where, args);
        while (cursor.moveToNext()) {
            items.add(item(cursor));
        }
        cursor.close();
        return items;
    }

    private Cursor query(String where, String[] args) {
        // The where text is joined into the SQL, but every value is bound through the ? arguments.
        return getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM downloads WHERE " + where, args);
    }

    private DownloadItem item(Cursor cursor) {
        // A ready of "1" gives "Downloaded"; a download id such as "42", or a null, gives
        // "Queued".
        String status = READY.equals(cursor.getString(5)) ? "Downloaded" : "Queued";
        return new DownloadItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), status);
    }
}
