/*
 * Downloads a video and its thumbnail for offline playback when started with an intent carrying
 * uid, download_url, title, description and thumbnail extras. onHandleIntent picks the storage
 * folder once and caches it in the Downloads preferences. It names both files after the title plus
 * a random suffix and fetches them only when a network is connected. A thumbnail failure is only
 * logged and the video is still fetched, while a video failure deletes both files and turns the
 * notification into an error. onTaskRemoved deletes any files the fields still reference and
 * cancels the notification.
 */
package pk.norlavex.playit;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * IntentService that handles one download request at a time on its worker thread. It fetches the
 * thumbnail, then the video, into the storage folder and shows progress in notification 1. On
 * success it records the pair in DownloadsDatabase. Fields keep their values from one handled
 * intent to the next, except thumbnailFile and videoFile, which are cleared once a download is
 * recorded.
 */
public class DownloadIntentService extends IntentService {
    NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filled from the video connection's Content-Length, and the percentage divides by it. When it
     * is -1 (length unknown), progress is negative and the notification stays at 0%.
     */
    int totalBytes; // total bytes to download, for calculating percentage
    private String title, description, downloadUrl, thumbnailUrl, fileBaseName, videoUid;
    File thumbnailFile, videoFile;
    /**
     * Set on every path through the video try block that reaches the success check, so that check
     * reflects the current download rather than an earlier one.
     */
    private boolean downloadSucceeded = false;



    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    /*
     * Generate a random string
     */
    private static String generateRandomString(int stringLength) {
        // Each character comes from a 36-symbol alphabet of digits and lowercase letters. At
        // length 5 that gives 36^5 = 60,466,176 possible suffixes, which makes a name clash for
        // the same title unlikely but not impossible.
        Random rng = new Random();
        char[] characters="0123456789qwertyuiopasdfghjklzxcvbnm".toCharArray();
        char[] result=new char[stringLength];
        for (int i=0; i<result.length; i++) {
            // picks a random index out of character set > random character
            int randomCharIndex=rng.nextInt(characters.length);
            result[i]=characters[randomCharIndex];
        }
        return new String(result);
    }

    // Check whether external storage is currently mounted
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // MEDIA_MOUNTED means mounted with read and write access; read-only media goes to the
        // private cache branch.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * When storage is mounted, the result is the external-storage subfolder with a trailing slash,
     * assigned after the creation attempt whatever its outcome. Otherwise it is the absolute path
     * of the subfolder in the app's cache directory, or an empty string if building it throws.
     */
    private String getDownloadLocation() {
        String storagePath = "";
        if(isExternalStorageMounted()) {
            try {
                File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/PakistaniDramas");
                if (!mediaStorageDir.exists()) {
                    if (mediaStorageDir.mkdirs()) {
                        storagePath = mediaStorageDir.getAbsolutePath();
                    }
                } else {
                    if(mediaStorageDir.exists()) {
                        storagePath = mediaStorageDir.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
            }

            // Downloads go to the public folder on external storage
            storagePath = Environment.getExternalStorageDirectory().getPath() + "/PakistaniDramas/";
        } else {
            try {
                // The cache directory is private to the app, and the system can remove its files
                // when space runs low.
                File privateDownloads = new File(getApplication().getCacheDir(), "PakistaniDramas/");
                if(!privateDownloads.exists()) {
                    privateDownloads.mkdirs();
                    storagePath = privateDownloads.getAbsolutePath();
                } else {
                    if (privateDownloads.exists()) {
                        storagePath = privateDownloads.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
            }
        }

        return storagePath;


    }



    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    @Override
    public void onCreate() {
        // Posted before super.onCreate starts the worker thread, so notification 1 appears before
        // the first intent is handled.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setContentTitle("Downloading Video")
                .setContentText("Starting download...")
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationBuilder.setProgress(100, 0, false);
        notificationManager.notify(1, notificationBuilder.build());

        super.onCreate();
    }




    @Override
    protected void onHandleIntent(Intent intent) {
        // title must be non-null because replaceAll is called on it below, and uid must parse as
        // an int for the success notification's request code.
        videoUid = intent.getStringExtra("uid");
        downloadUrl = intent.getStringExtra("download_url");
        title = intent.getStringExtra("title");
        description = intent.getStringExtra("description");
        thumbnailUrl = intent.getStringExtra("thumbnail");


        // Check to see if a storage path was previously stored
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Downloads", Context.MODE_PRIVATE);
        // The first download fixes the folder; later ones reuse the stored path even if storage
        // has since been mounted or unmounted.
        String storageLocation = pref.getString("download_location", null);
        if(storageLocation == null) { // No local storage path set
            // Get and set default local download path
            storageLocation = getDownloadLocation();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("download_location", storageLocation);
            editor.apply();
        }


        // Folder paths for thumbnails and videos
        String thumbnailsPath = storageLocation + "/thumbnails/";
        // The external path ends in a slash, so both paths get a double slash, which java.io.File
        // collapses into one.
        String videosPath = storageLocation + "/videos/";


        // Initialize filename strings
        fileBaseName = title.replaceAll("[^a-zA-Z0-9.-]", "_");
        // Every character other than letters, digits, dot and hyphen becomes an underscore: "Ep 5:
        // Finale" becomes "Ep_5__Finale", then for example "Ep_5__Finale_k3z9q" with the suffix.
        // The .jpg and .mp4 files share this base name.
        String randomString = DownloadIntentService.generateRandomString(5);
        fileBaseName = fileBaseName + "_" + randomString;

        Log.d("THUMBNAIL: ", thumbnailUrl);
        Log.d("VIDEO: ", downloadUrl);

        if(isNetworkAvailable()) {
            // Start thumbnail download
            try {
                URL url = new URL(thumbnailUrl);
                URLConnection connection = url.openConnection();
                connection.connect();


                // Create the thumbnails folder
                File dir = new File(thumbnailsPath);
                // mkdirs builds the whole chain, including the storage folder. The videos folder
                // is later made with mkdir, which creates only the last level, so its parent
                // exists only if this call or an earlier download made it.
                dir.mkdirs();
                thumbnailFile = new File(dir, fileBaseName + ".jpg");

                // With the random suffix, an existing file means a name clash; that file is kept
                // unchanged and no new thumbnail is fetched.
                if (!thumbnailFile.exists()) {
                    // Write the thumbnail to its file
                    FileOutputStream fos = new FileOutputStream(thumbnailFile);

                    InputStream input = new BufferedInputStream(url.openStream());
                    connection.getContentLength();

                    // download the file
                    byte data[] = new byte[1024];
                    int total = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {

                        total += count;
                        fos.write(data, 0, count);

                    }

                    fos.flush();

                    // The false owner-only flag makes the file readable by all users, not just
                    // this app.
                    thumbnailFile.setReadable(true, false);

                    fos.close();
                    input.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Start video download
            try {
                // Create notification
                notificationBuilder.setContentTitle("Downloading: " + title)
                        .setContentText("Starting download...")
                        .setSmallIcon(android.R.drawable.stat_sys_download);
                // The builder is shared, so this title stays on every progress update that
                // follows.
                notificationBuilder.setProgress(100, 0, false);
                notificationManager.notify(1, notificationBuilder.build());

                URL url = new URL(downloadUrl);
                URLConnection connection = url.openConnection();
                connection.connect();


                // Create the videos folder
                File dir = new File(videosPath);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                videoFile = new File(dir, fileBaseName + ".mp4");

                if (!videoFile.exists()) {
                    videoFile.createNewFile();
                }

                // Write the video to its file
                FileOutputStream fos = new FileOutputStream(videoFile);

                InputStream input = new BufferedInputStream(url.openStream());
                totalBytes = connection.getContentLength();

                // download the file
                byte data[] = new byte[1024];
                int total = 0;
                int count;
                int prevProgress = 0;

                while ((count = input.read(data)) != -1) {
                    fos.write(data, 0, count);

                    total += count;

                    // Multiplying by 100L does the arithmetic in long, so total*100 cannot
                    // overflow past about 21 MB. For example, 3,500,000 of 10,000,000 bytes gives
                    // 35.
                    int progress = (int) ((total * 100L) / totalBytes);

                    // Posting only when the whole percentage rises caps updates at about 100 per
                    // download instead of one per 1 KB read.
                    if(progress > prevProgress) {
                        notificationBuilder.setContentText("Progress: " + progress + "%");
                        notificationBuilder.setProgress(100, progress, false);
                        notificationManager.notify(1, notificationBuilder.build());
                        prevProgress = progress;
                    }

                }

                fos.flush();

                videoFile.setReadable(true, false);

                fos.close();
                input.close();
                downloadSucceeded = true;
            } catch (MalformedURLException e) {
                // Both files are deleted because the thumbnail belongs to this failed download.
                // The fields stay set, so a later onTaskRemoved finds the files gone and skips
                // them.
                e.printStackTrace();
                Log.d("STORAGE_LOCATION", storageLocation);
                // Delete any existent files
                if (thumbnailFile != null) {
                    if (thumbnailFile.exists()) {
                        thumbnailFile.delete();
                    }
                }

                if (videoFile != null) {
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }
                }

                // Notify failure
                notificationBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp)
                        .setContentTitle("Download Failed!")
                        .setContentText("Something went wrong. Please try again.")
                        .setProgress(0, 0, false);
                notificationManager.notify(1, notificationBuilder.build());
                downloadSucceeded = false;
            } catch (IOException e) {
                e.printStackTrace();
                // Delete any existent files
                if (thumbnailFile != null) {
                    if (thumbnailFile.exists()) {
                        thumbnailFile.delete();
                    }
                }

                if (videoFile != null) {
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }
                }

                // Notify failure
                notificationBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp)
                        .setContentTitle("Download Failed!")
                        .setContentText("Something went wrong. Please try again.")
                        .setProgress(0, 0, false);
                notificationManager.notify(1, notificationBuilder.build());
                downloadSucceeded = false;
            }


            if (downloadSucceeded) {
                Log.d("UID", videoUid);
                Intent openPlayer = new Intent(this, Player.class);
                openPlayer.putExtra("uid", videoUid);
                openPlayer.putExtra("local", "true");

                // Notify success
                PendingIntent playIntent = PendingIntent.getActivity(
                        this,
                        Integer.parseInt(videoUid),
                        openPlayer,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The uid as request code keeps one PendingIntent per video, so
                // FLAG_UPDATE_CURRENT only refreshes extras for the same uid.
                notificationBuilder.setContentIntent(playIntent);

                notificationBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp)
                        .setContentTitle(title)
                        .setContentText("Download Complete")
                        .setProgress(0, 0, false);

                // Notification id 1 is reused, so this replaces the progress notification, and the
                // next download's notification replaces it in turn.
                notificationManager.notify(1, notificationBuilder.build());


                // Save data to download db
                DownloadsDatabase database = new DownloadsDatabase(this);
                // Only bare file names are stored, so finding the files takes the
                // download_location preference plus the thumbnails or videos subfolder.
                database.insertDownload(new DownloadItem(
                        videoUid,
                        title,
                        fileBaseName + ".mp4",
                        description,
                        fileBaseName + ".jpg"
                ), "1");
                // Clearing the references stops onTaskRemoved from deleting a completed download.
                thumbnailFile = videoFile = null;
            }
        } else { // No internet connectivity
            // Notify failure
            notificationBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp)
                    .setContentTitle("Download Failed!")
                    .setContentText("You have lost internet connection")
                    .setProgress(0, 0, false);
            // Nothing has been written at this point, so there are no files to delete.
            notificationManager.notify(1, notificationBuilder.build());
        }

    }

    /**
     * Runs when the app's task is removed. It deletes the files of a download in progress, or of a
     * failed one still held in the fields, and cancelling id 1 also removes a completion
     * notification.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Delete any existent files
        if(thumbnailFile != null) {
            if(thumbnailFile.exists()) {
                thumbnailFile.delete();
            }
        }

        if(videoFile != null) {
            if(videoFile.exists()) {
                videoFile.delete();
            }
        }
        notificationManager.cancel(1);
        super.onTaskRemoved(rootIntent);
    }




}
