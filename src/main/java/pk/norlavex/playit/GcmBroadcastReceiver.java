package pk.norlavex.playit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not go
 * back to sleep in the transition. The {@code IntentService} calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} when it is ready to release
 * the wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
    /**
     * Rewrites the intent to target GCMNotificationIntentService explicitly. startWakefulService
     * holds a partial wake lock until that service calls completeWakefulIntent, so every path in
     * onHandleIntent must reach that call.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Explicitly specify that GCMNotificationIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMNotificationIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
