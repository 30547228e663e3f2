/*
 * Drives the push service by calling onMessageReceived and onNewToken directly, then checks what
 * the app produced: the posted notification, the activities its intent leads to, the saved
 * preferences and the log file target/stub.log. The news test follows the notification's intent
 * through NewsActivity into NewsItemActivity, the way a tap would. The token test first calls
 * onNewToken on a fresh install, then writes old-app keys into the default preferences and calls
 * it again. The context, service and notification manager are fields, so each test gets its own
 * instances.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tallevio.clouditalia.activities.NewsActivity;
import com.tallevio.clouditalia.activities.NewsItemActivity;
import com.tallevio.clouditalia.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/** The push service, with the host in the part of Google's push servers. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric creates the service so it has a lifecycle and a context; its callbacks are then
     * invoked by hand, in place of the push servers.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** A news message posts a notification that opens the news item, also when it replaces an unopened one. */
    @Test
    public void newsMessageOpensTheNewsItem() {
        // Two messages are posted, id 2 and then id 1. The checks below read the first
        // notification in the list and expect the later message, id 1, to be there.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("news_id", "2").addData("news_title", "Condividi il tuo credito").build());
        service.onMessageReceived(new RemoteMessage.Builder("x")
                .addData("news_id", "1").addData("news_title", "Nuove tariffe per l'estero").build());
        // Only the first notification is read; its title, text and intent are what the user sees
        // and taps.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("news", notification.getChannelId());
        // The title is a fixed string, not the message's news_title. The news title is expected as
        // the body text instead.
        assertEquals("Dialer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nuove tariffe per l'estero", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what the PendingIntent would start. It opens the news list with the
        // item's id in the id extra, not the item screen itself.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("id"));

        // Building NewsActivity from that intent stands in for tapping the notification.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        // The test does not expect NewsActivity to have started the item screen by the end of
        // setup, so it waits until a started activity is recorded.
        TestSupport.await(() -> shadowOf(news).peekNextStartedActivity() != null);
        Intent item = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsItemActivity.class.getName(), item.getComponent().getClassName());
        NewsItemActivity screen = Robolectric.buildActivity(NewsItemActivity.class, item).setup().get();
        // The item screen shows item 1's title and date, which shows the id led to the right
        // entry.
        assertEquals("Nuove tariffe per l'estero", ((TextView) screen.findViewById(R.id.tvTitleNews)).getText().toString());
        assertEquals("16 Dec 2026", ((TextView) screen.findViewById(R.id.tvDateNews)).getText().toString());
    }

    /** A message without data posts nothing. */
    @Test
    public void messageWithoutDataPostsNothing() {
        // A message built with no data pairs must be dropped without posting anything.
        service.onMessageReceived(new RemoteMessage.Builder("x").build());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** A new install saves the token; an old-app install sends it to the register endpoint. */
    @Test
    public void newTokenIsSavedOrSent() throws Exception {
        // With no old-app keys in the default preferences, the token is only stored, under token
        // in MyPrefsFile.
        service.onNewToken("token-new-3203000002");
        assertEquals("token-new-3203000002", context.getSharedPreferences("MyPrefsFile", 0).getString("token", ""));

        String number = "3203000003";
        // These default-preference keys are what mark an old-app install. commit writes them
        // synchronously, before the next call reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("phoneNumber", number)
                .putString("activateCode", "1234").putString("emailOptional", "old@mail.example").commit();
        service.onNewToken("token-old-" + number);
        // Expected log line: the email's @ appears URL-encoded as %40, and the token is sent as
        // regId.
        String sent = "register.php?name=" + number + "&email=old%40mail.example&regId=token-old-" + number + " -> ok";
        // The request is not expected to be logged by the time onNewToken returns, so the log is
        // read again until the line appears.
        TestSupport.await(() -> {
            try {
                // Files.readString throws the checked IOException, which this boolean lambda
                // cannot declare, so it is rethrown unchecked.
                return Files.readString(Path.of("target/stub.log")).contains(sent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The old-app path sends the new token but leaves the token saved earlier in MyPrefsFile
        // unchanged.
        assertEquals("token-new-3203000002", context.getSharedPreferences("MyPrefsFile", 0).getString("token", ""));
    }
}
