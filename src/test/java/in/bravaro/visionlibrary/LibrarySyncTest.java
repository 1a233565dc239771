/*
 * Tests feed sync, the notice job, push handling and LibraryApp start-up against a LibraryPortal
 * that each test creates and stops. A test signs in by setting the portal's cookie in
 * CookieManager under LibraryAppServices.URL, then waits for the asynchronous work with idleUntil,
 * which alternates running the main looper with short sleeps. Posted notices are counted through
 * the shadow NotificationManager, and results are read from the "library_push_v7" prefs ("actor",
 * "seen", "firebase"). LibraryAppServices.busy is static and stays set from one test to the next,
 * so each test first waits for a leftover sync.
 */
package in.bravaro.visionlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;


import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.LibraryPortal;

/** Feed sync, the background job, push and the app's start, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {
    private final LibraryApp app = (LibraryApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences push = app.getSharedPreferences("library_push_v7", 0);
    private LibraryPortal portal;

    @Before public void start() throws Exception {
        portal = new LibraryPortal();
        // Granted before each test, since the tests count notices through active().
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A sync left over from another test ends first.
        idleUntil(() -> !LibraryAppServices.busy.get());
    }

    @After public void stop() {
        portal.stop();
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // call() waits for setCookie, which runs on the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Turns a timeout into a failed test.
        assertTrue(condition.getAsBoolean());
    }

    private void signIn(String actor) {
        CookieManager.getInstance().setCookie(LibraryAppServices.URL, portal.signIn(actor));
    }

    private void sync() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // sync calls this callback when it ends; the test waits for it.
        LibraryAppServices.sync(app, () -> done.set(true));
        idleUntil(done::get);
    }

    static StatusBarNotification[] active() {
        // Static so that LibraryActivityTest can count notices too.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getActiveNotifications();
    }

    @Test public void firstSyncPostsNoBacklogAndLaterNoticesPost() throws Exception {
        signIn("reader-1");
        portal.publish("Closed", "Closed on Monday");
        // A notice already in the feed at the first sync is stored as the actor's backlog and not
        // posted.
        sync();
        assertEquals("reader-1", push.getString("actor", ""));
        assertEquals(0, active().length);
        portal.publish("Open", "Open on Sunday");
        // Only the notice published after the first sync is posted.
        sync();
        assertEquals(1, active().length);
        assertEquals("Open", active()[0].getNotification().extras.getString("android.title"));
    }

    @Test public void aNoticeAfterAnEmptyFirstFeedPosts() throws Exception {
        signIn("reader-1");
        // An empty first feed still counts as the first sync, so the next notice posts.
        sync();
        portal.publish("Open", "Open on Sunday");
        sync();
        assertEquals(1, active().length);
    }

    @Test public void anotherAccountDropsTheFirstOnesNotices() throws Exception {
        signIn("reader-1");
        portal.publish("Closed", "Closed on Monday");
        sync();
        portal.publish("Open", "Open on Sunday");
        sync();
        assertEquals(1, active().length);
        signIn("reader-2");
        // A different signed-in actor replaces the stored one and removes the first account's
        // notices.
        sync();
        assertEquals("reader-2", push.getString("actor", ""));
        assertEquals(0, active().length);
    }

    @Test public void syncStoresFirebaseOptionsAndSendsTheToken() throws Exception {
        portal.firebase = new JSONObject(Map.of("projectId", "library", "senderId", "4242", "applicationId", "1:4242:android", "apiKey", "key"));
        signIn("reader-1");
        // Sync stores the portal's Firebase options as JSON under "firebase" and initializes
        // FirebaseApp from them.
        sync();
        assertEquals("4242", new JSONObject(push.getString("firebase", "{}")).getString("senderId"));
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        // The token reaches the portal only after sync has returned, so the test waits for it.
        idleUntil(() -> portal.tokens.containsKey("reader-1"));
        assertTrue(portal.tokens.get("reader-1").startsWith("4242:"));
    }

    @Test public void syncWithoutASignedInCookieChangesNothing() throws Exception {
        portal.publish("Closed", "Closed on Monday");
        // Without a cookie, sync stores neither an actor nor a seen set.
        sync();
        assertNull(push.getString("actor", null));
        assertNull(push.getStringSet("seen", null));
    }

    @Test public void noticeJobSyncsThenFinishes() throws Exception {
        signIn("reader-1");
        LibraryNoticeJob job = Robolectric.setupService(LibraryNoticeJob.class);
        // true means the work goes on after onStartJob returns, and the job finishes once its sync
        // ends; a null JobParameters is accepted.
        assertTrue(job.onStartJob(null));
        idleUntil(() -> shadowOf(job).getIsJobFinished());
        assertEquals("reader-1", push.getString("actor", ""));
    }

    @Test public void pushPostsOnlyForTheStoredActorAndANewTokenSyncs() throws Exception {
        signIn("reader-1");
        LibraryPush service = Robolectric.setupService(LibraryPush.class);
        // bind allows one sync per 20 seconds; the last was 20 seconds ago.
        LibraryAppServices.lastBind = SystemClock.elapsedRealtime() - 20_000;
        service.onNewToken("token");
        // onNewToken starts a sync, which stores the actor.
        idleUntil(() -> push.contains("actor"));
        // A message for an actor other than the stored one posts nothing.
        service.onMessageReceived(new RemoteMessage(Map.of("vision", "library_notice", "actor", "reader-2", "key", "notice:7", "title", "Open", "body", "Open on Sunday")));
        assertEquals(0, active().length);
        service.onMessageReceived(new RemoteMessage(Map.of("vision", "library_notice", "actor", "reader-1", "key", "notice:7", "title", "Open", "body", "Open on Sunday")));
        assertEquals(1, active().length);
    }

    @Test public void startMakesTheChannelAndInitializesFirebaseFromStoredOptions() {
        // Each test has a new Application, and the FirebaseApp stub ties its default app to one
        // Application, so no app exists yet.
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        // The channel exists because Robolectric already ran LibraryApp.onCreate.
        assertEquals("library_notices", app.getSystemService(NotificationManager.class).getNotificationChannel("library_notices").getId());
        push.edit().putString("firebase", "{\"projectId\":\"library\",\"senderId\":\"4242\",\"applicationId\":\"1:4242:android\",\"apiKey\":\"key\"}").commit();
        // Running onCreate again reads the stored options and initializes Firebase from them.
        app.onCreate();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }
}
