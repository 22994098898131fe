/*
 * Checks how push messages are handled. A c2dm RECEIVE broadcast must reach exactly one receiver,
 * which starts GCMNotificationIntentService under a wake lock. The test then runs the service's
 * onHandleIntent directly and inspects the one notification it posts. The m extra is split at
 * colons into text, target activity and uid. A message_type extra for an error posts a fixed text,
 * and any other extras post nothing.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a c2dm message as the device does, runs the started service; returns the notification posted. */
    private Notification deliver(String... extras) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the list read below holds only this message's notification.
        nm.cancelAll();
        // Category and package are set to the app's own so that its receiver matches.
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Extras come in key and value pairs, so callers pass an even count.
        for (int i = 0; i < extras.length; i += 2) {
            received.putExtra(extras[i], extras[i + 1]);
        }
        assertEquals(1, shadowOf(app).getReceiversForIntent(received).size());
        app.sendBroadcast(received);
        // Broadcast delivery is posted to the main looper, so idling runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver holds a wake lock while the service runs, and handling must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // onHandleIntent is called directly, not through the service's worker thread.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().get()
                .onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // At most one notification may be posted. None gives null.
        assertTrue(all.size() <= 1);
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void messageNotifiesAndOpensNamedActivityWithUid() {
        // m carries the text, the activity name and the uid, separated by colons.
        Notification n = deliver("m", "New episode:Channel:693");
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New episode", text(n));
        assertEquals(Channel.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("693", opens(n).getStringExtra("uid"));
    }

    @Test
    public void messageSplitKeepsTextBeforeFirstColonTrimmed() {
        // Only the first three colon parts are used, each trimmed. " Watch now " becomes the text,
        // " Player " picks Player, " 6101 " becomes the uid, and ":later" is ignored.
        Notification n = deliver("m", " Watch now : Player : 6101 :later");
        assertEquals("Watch now", text(n));
        assertEquals(Player.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("6101", opens(n).getStringExtra("uid"));
    }

    @Test
    public void unknownActivityOrPlainTextOpensHome() {
        // An activity name that matches nothing falls back to Home, and so does text without a
        // colon, which also has no uid.
        Notification n = deliver("m", "Hi:Nowhere:5");
        assertEquals("Hi", text(n));
        assertEquals(Home.class.getName(), opens(n).getComponent().getClassName());
        n = deliver("m", "Plain news");
        assertEquals("Plain news", text(n));
        assertEquals(Home.class.getName(), opens(n).getComponent().getClassName());
        assertNull(opens(n).getStringExtra("uid"));
    }

    @Test
    public void errorTypesPostTheirTextsOthersNothing() {
        // No extras, or only an unrelated key, post nothing.
        assertNull(deliver());
        assertNull(deliver("x", "y"));
        assertEquals("Send error", text(deliver("message_type", "send_error")));
        assertEquals("Deleted messages on server", text(deliver("message_type", "deleted_messages")));
    }
}
