package pk.norlavex.playit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Deletes one download's thumbnail, video file and database row, identified by the "uid" extra.
 */
public class DeleteIntentService extends IntentService
{
    private String uid;
    private DownloadItem download;

    public DeleteIntentService()
    {
        super("DeleteIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        uid = intent.getStringExtra("uid");

        //Downloads Sharedpreferences
        SharedPreferences downloads = getApplicationContext().getSharedPreferences("Downloads", Context.MODE_PRIVATE);

        //Folder that holds the downloaded thumbnails and videos
        String downloadLocation = downloads.getString("download_location", null);

        DownloadsDatabase database = new DownloadsDatabase(this);

        // Falls back to a lookup by id when no ready download matches; when that finds nothing
        // either, there is nothing to delete.
        try {
            download = database.getReadyDownload(uid);
        }
        catch (Exception ex) {
            try {
                download = database.getDownloadById(uid);
            }
            catch (Exception es) {
                return;
            }
        }

        // Files sit under the saved download_location, in thumbnails and videos subfolders; each
        // is deleted only if it exists.
        File thumb = new File(downloadLocation + "/thumbnails/" + download.getThumbnailName());
        if (thumb.exists()) {
            thumb.delete();    //deleting thumbnail
        }

        File file = new File(downloadLocation + "/videos/" + download.getVideoName());
        if (file.exists()) {
            file.delete();    //deleting video file
        }

        // The row is removed after the files, and a failure here is ignored.
        try {
            database.deleteDownload(uid);
        }
        catch (Exception ex) {

        }
    }

}
