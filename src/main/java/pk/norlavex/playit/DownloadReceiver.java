/*
 * Reacts to broadcasts carrying a DownloadManager download id by querying that download's status.
 * A successful download whose local file ends in .mp4 is looked up in DownloadsDatabase by file
 * name and updated, and a notification that opens Downloads announces it. A successful download
 * with no local URI, or a failed one, has deleteByReady called with its id and gets a failure
 * notification. Every notification here uses id 1, the id DownloadIntentService also uses, so each
 * replaces whatever that id last showed.
 */
package pk.norlavex.playit;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
    public DownloadReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default -1 matches no download, so a broadcast without the extra gets no row and
        // nothing happens.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Log.d("DOWNLOAD", Long.toString(downloadId));

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);

        // The cursor is checked for null before use and closed at the end whether or not it had a
        // row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                if(status == DownloadManager.STATUS_SUCCESSFUL) {
                    String localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if(localPath != null) { // A missing local URI is treated as a failed download
                        // The local URI is a file URI string; Uri.getPath drops the scheme to give
                        // a plain file path.
                        File localPathFile = new File(Uri.parse(localPath).getPath());
                        String fileName = localPathFile.getAbsolutePath();
                        // Keeps what follows the last slash: a path ending in
                        // /videos/Ep_5_k3z9q.mp4 gives Ep_5_k3z9q.mp4, the form passed to
                        // getDownloadByFile.
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

                        // Obtain extension of downloaded file
                        String ext = fileName.split("\\.")[fileName.split("\\.").length - 1];
                        // The extension is the text after the last dot, or the whole name if there
                        // is none. The match is case-sensitive, so a .MP4 file, like any non-mp4
                        // file, gets no database change and no notification.
                        if (ext.equals("mp4")) {
                            DownloadsDatabase database = new DownloadsDatabase(context);
                            try {
                                // Any exception from the lookup, the update or reading the item's
                                // fields, including a null item, ends in the failure notification
                                // below, and no row is deleted on that path.
                                DownloadItem download = database.getDownloadByFile(fileName);
                                database.updateDownload(download);

                                // Display notification
                                Intent openDownloads = new Intent(context, Downloads.class);
                                openDownloads.putExtra("uid", download.getUid());
                                openDownloads.putExtra("local", "true");

                                // Request code 0 means all these notifications share one
                                // PendingIntent. If one already exists, its extras are replaced
                                // by this download's.
                                PendingIntent downloadsPage = PendingIntent.getActivity(context, 0, openDownloads, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                        .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                                        .setContentTitle(download.getTitle())
                                        .setContentText("Download Complete");
                                builder.setContentIntent(downloadsPage);
                                builder.setDefaults(Notification.DEFAULT_SOUND);
                                // Auto-cancel removes the notification when the user taps it.
                                builder.setAutoCancel(true);

                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.notify(1, builder.build());
                            } catch (Exception e) {
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                        .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                                        .setContentTitle("Download Failed")
                                        .setContentText("Something caused the download to fail. Please try again.");
                                builder.setDefaults(Notification.DEFAULT_SOUND);
                                builder.setAutoCancel(true);

                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.notify(1, builder.build());
                            }
                            database.close();
                        }
                    } else {
                        DownloadsDatabase database = new DownloadsDatabase(context);
                        // The download id is passed as a string to deleteByReady, the same call
                        // the STATUS_FAILED branch makes.
                        database.deleteByReady(Long.toString(downloadId));
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                                .setContentTitle("Download Failed")
                                .setContentText("Download couldn't be completed. Please try again.");
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                        builder.setAutoCancel(true);

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(1, builder.build());
                        database.close();
                    }
                } else if(status == DownloadManager.STATUS_FAILED) {
                    DownloadsDatabase database = new DownloadsDatabase(context);
                    database.deleteByReady(Long.toString(downloadId));

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                            .setContentTitle("Download Failed")
                            .setContentText("Download couldn't be completed. Please try again.");
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                    builder.setAutoCancel(true);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1, builder.build());
                    database.close();
                }
            }
            // Pending, running and paused downloads match neither status check and reach here with
            // no change.
            cursor.close();
        }
    }
}
