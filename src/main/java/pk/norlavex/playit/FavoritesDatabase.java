/*
 * Stores subscribed channels in a SQLite table keyed by uid and reads them back as VideoItems.
 * addFavorite and removeFavorite change the table; isFavorite and getFavorites read it.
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
 * The subscribed channels, each kept as the VideoItem that Channel shows: uid, name, description,
 * views and image.
 */
public class FavoritesDatabase extends SQLiteOpenHelper {

    public FavoritesDatabase(Context context) {
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uid is the primary key, so each channel has at most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites (uid TEXT PRIMARY KEY, title TEXT, description TEXT, views TEXT, thumbnail TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createTable() {
        onCreate(getWritableDatabase());
    }

    public List<VideoItem> getFavorites() {
        List<VideoItem> favorites = new ArrayList<VideoItem>();
        // The column order matches the VideoItem constructor's arguments, which are read back by
        // index below. With no ORDER BY, rows come in no set order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT uid, title, description, views, thumbnail FROM favorites", null);
        while (cursor.moveToNext()) {
            favorites.add(new VideoItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        return favorites;
    }

    public boolean isFavorite(String uid) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT uid FROM favorites WHERE uid = ?", new String[]{uid});
        // moveToFirst is true only when a row with this uid exists.
        boolean favorite = cursor.moveToFirst();
        cursor.close();
        return favorite;
    }

    public void addFavorite(VideoItem channel) {
        ContentValues values = new ContentValues();
        values.put("uid", channel.getId());
        values.put("title", channel.getTitle());
        values.put("description", channel.getDescription());
        values.put("views", channel.getViews());
        values.put("thumbnail", channel.getThumbnail());
        // CONFLICT_REPLACE overwrites an existing row for the same uid, so adding a channel twice
        // updates its stored fields instead of failing.
        getWritableDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFavorite(String uid) {
        // Deleting a uid that has no row changes nothing.
        getWritableDatabase().delete("favorites", "uid = ?", new String[]{uid});
    }
}
