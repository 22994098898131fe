package pk.norlavex.playit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GCMNotificationIntentService extends IntentService
{
    /**
     * Overwritten with a random id for every notification.
     */
    public int notificationId = 9001;

    public GCMNotificationIntentService()
    {
        super("GcmIntentService");
    }

    public static String getAppName(Context context)
    {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    /**
     * Shows a notification. A message of the form "text:ActivityName:uid" opens the named
     * activity of this package with the given uid; otherwise Home is opened.
     */
    private void showNotification(String mesg)
    {
        // nextInt(8999) + 1000 gives 1000..9998. Each notification gets its own id, so earlier
        // ones are not replaced unless two ids happen to match.
        notificationId = new Random().nextInt(8999) + 1000;
        String message;
        Intent intent;
        // Splits on ':'. For example, "Hi:Channel:abc" shows "Hi" and opens pk.norlavex.playit.Channel
        // with uid "abc". Text before the first colon is all that is shown, and parts after the
        // third are ignored.
        String[] split = mesg.split(":");
        if(split.length>1)
        {
            message = split[0].trim();
            String clas = (split.length > 1) && (split[1] != null) ? ("pk.norlavex.playit." + split[1].trim()) : "pk.norlavex.playit.Home";
            try
            {
                // A name that matches no class falls back to Home.
                intent = new Intent(this, Class.forName(clas));
            }
            catch (ClassNotFoundException e)
            {
                intent = new Intent(this, Home.class);
                e.printStackTrace();
            }
            if((split.length > 2) && (split[2] != null))
            {
                intent.putExtra("uid", split[2].trim());
            }
        }
        else
        {
            message = mesg;
            intent = new Intent(this, Home.class);
        }
        intent.putExtra("msg", message);
        // FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager =  (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getAppName(getApplicationContext()))
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(R.drawable.ic_videocam_white_36dp)
                .setLargeIcon(bm);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        bigStyle.setBigContentTitle(getAppName(getApplicationContext()));
        notificationBuilder.setStyle(bigStyle);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        notificationBuilder.setContentText(message);
        // Tapping the notification removes it.
        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The message type is read from the intent received in the BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A message with empty extras shows nothing, but the wake lock is still released below.
        if (!extras.isEmpty())
        {
            // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message type is ignored.
             **/
            if ("send_error".equals(messageType))
            {
                showNotification("Send error: " + extras.toString());
            }
            else
            {
                if ("deleted_messages".equals(messageType))
                {
                    showNotification("Deleted messages on server: "
                            + extras.toString());
                }
                else
                {
                    // If it's a regular GCM message, show its text.
                    if ("gcm".equals(messageType))
                    {
                        // A "gcm" message without an "m" extra is dropped. Appending "" turns any
                        // value into a string.
                        if (extras.get("m") != null)
                        {
                            showNotification(extras.get("m") + "");
                        }
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
