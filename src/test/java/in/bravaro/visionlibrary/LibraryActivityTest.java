/*
 * Runs LibraryActivity under Robolectric as the manifest starts it, covering start-up, notice
 * taps, the JavaScript bridge, checkout and the PIN lock. The helpers reach into its views:
 * content returns whatever setContentView last installed, and enter fills the PIN fields in layout
 * order and then clicks the button. unlocked goes through PIN setup, so the later steps start on
 * the portal. bridge takes the object the WebView registered for the page, and post puts a notice
 * in the shade. LibraryAppServices' static fields stay set from one test to the next, so the
 * start-up test first waits for any running sync to end and sets lastBind itself.
 */
package in.bravaro.visionlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import portal.LibraryPortal;

/** The main screen as the manifest starts it: the portal, its bridge and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Robolectric gives each test a new Application, so LibraryApp's unlocked and stopped fields
     * start fresh.
     */
    private final LibraryApp app = (LibraryApp) RuntimeEnvironment.getApplication();
    /**
     * ReadNoticesV7 keeps the set of read notice keys here under "read".
     */
    private final SharedPreferences notices = app.getSharedPreferences("library_notice_v7", 0);

    private static View content(Activity a) {
        // Child 0 of the content frame is the last view passed to setContentView: either the
        // WebView or the PIN screen's root layout.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Types the entries into the PIN screen's fields and presses its button. */
    private static void enter(Activity a, String... pins) {
        // Entries go to the EditTexts in layout order: the PIN first, then the confirmation in
        // setup. The click comes after them because the button is added last; passing fewer
        // entries than there are fields throws.
        ViewGroup screen = (ViewGroup) content(a);
        for (int i = 0, field = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i);
            if (v instanceof EditText) ((EditText) v).setText(pins[field++]);
            else if (v instanceof Button) v.performClick();
        }
    }

    private ActivityController<LibraryActivity> unlocked() {
        // setup() runs create, start and resume; with no PIN stored this shows setup, and two
        // equal entries store the PIN and unlock.
        ActivityController<LibraryActivity> c = Robolectric.buildActivity(LibraryActivity.class).setup();
        enter(c.get(), "123456", "123456");
        return c;
    }

    private Set<String> read() {
        return notices.getStringSet("read", Collections.emptySet());
    }

    private static LibraryActivity.Bridge bridge(LibraryActivity a) {
        // The same Bridge instance that onCreate registered under "VisionLibrary".
        return (LibraryActivity.Bridge) shadowOf(a.web).getJavascriptInterface("VisionLibrary");
    }

    private void post(String key) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LibraryAppServices.notice(app, key, "Open", "Open on Sunday");
    }

    @Test public void startSchedulesTheJobAsksToNotifyLoadsThePortalAndSyncs() throws Exception {
        LibraryPortal portal = new LibraryPortal();
        try {
            // The cookie gives the sync started by bind a signed-in account; the wait lets any
            // earlier sync finish first.
            CookieManager.getInstance().setCookie(LibraryAppServices.URL, portal.signIn("reader-1"));
            LibrarySyncTest.idleUntil(() -> !LibraryAppServices.busy.get());
            // bind allows one sync per 20 seconds; the last was 20 seconds ago.
            LibraryAppServices.lastBind = SystemClock.elapsedRealtime() - 20_000;
            LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            // 7001 is the id of the job that start-up schedules.
            assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(7001));
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            // The API URL with everything from "api/" onward removed.
            assertEquals("https://library-portal.example/library/", shadowOf(a.web).getLastLoadedUrl());
            // A stored actor shows that the sync started by onResume's bind reached the portal.
            LibrarySyncTest.idleUntil(() -> app.getSharedPreferences("library_push_v7", 0).contains("actor"));
        } finally {
            portal.stop();
        }
    }

    @Test public void tappedNoticeMarksTheNoticesRead() {
        post("notice:1");
        // The notice's contentIntent holds the intent a tap would launch; starting the activity
        // with it runs opened through getIntent.
        Intent tap = shadowOf(LibrarySyncTest.active()[0].getNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(LibraryActivity.class, tap).setup();
        assertEquals(Set.of("notice:1"), read());
    }

    @Test public void bridgeMarksTheKeysThePageRead() {
        post("notice:1");
        post("notice:2");
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Only the keys named in the array are marked, so notice:1 stays unread.
        bridge(a).read("[\"notice:2\"]");
        assertEquals(Set.of("notice:2"), read());
    }

    @Test public void signingOutClearsTheAccount() {
        // The actor is stored first so that its removal can be seen.
        app.getSharedPreferences("library_push_v7", 0).edit().putString("actor", "reader-1").commit();
        post("notice:1");
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        bridge(a).signOut();
        assertFalse(app.getSharedPreferences("library_push_v7", 0).contains("actor"));
        assertEquals(0, LibrarySyncTest.active().length);
    }

    @Test public void checkoutStartsPaymentAndTheReturnedOrderReachesThePage() {
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        bridge(a).checkout("order_1", "session_0123456789", "sandbox", "upi");
        // Runs anything the bridge posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LibraryPaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("upi", started.intent.getStringExtra("kind"));
        assertEquals("session_0123456789", started.intent.getStringExtra("session"));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result reaches the page as nothing.
        assertNull(shadowOf(a.web).getLastEvaluatedJavascript());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("order", "order_1"));
        // quote wraps the order in double quotes, which makes the call valid JavaScript.
        assertEquals("paymentReturned(\"order_1\")", shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test public void setupRefusesAMismatchedConfirmationAndKeepsEqualPins() {
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // A mismatched confirmation stores nothing and leaves the setup screen and its fields in
        // place for the next try.
        enter(a, "123456", "654321");
        assertFalse(app.getSharedPreferences("library_lock_v7", 0).contains("pin"));
        enter(a, "123456", "123456");
        assertTrue(app.getSharedPreferences("library_lock_v7", 0).contains("pin"));
        assertSame(a.web, content(a));
    }

    @Test public void coldStartAsksForThePinAndOnlyTheRightOneUnlocks() {
        // Sets up a PIN and then ends the activity, so the next one finds a stored PIN.
        unlocked().pause().stop().destroy();
        app.unlocked = false; // a new process
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // A wrong PIN leaves the pending lock set and the PIN screen showing.
        enter(a, "111111");
        assertTrue(ReadNoticesV7.pending(app));
        assertFalse(content(a) == a.web);
        enter(a, "123456");
        assertFalse(ReadNoticesV7.pending(app));
        assertSame(a.web, content(a));
    }

    @Test public void returnLocksAfterFiveMinutesAndReadNoticesLeaveTheShade() {
        ActivityController<LibraryActivity> c = unlocked();
        post("notice:1");
        // Marked read while unlocked, the notice stays in the shade until the next lock.
        ReadNoticesV7.markNotices(app);
        c.pause().stop();
        // idleFor moves SystemClock forward, so onStart measures four minutes since onStop, which
        // is under the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        c.restart().resume();
        assertSame(c.get().web, content(c.get()));
        assertEquals(1, LibrarySyncTest.active().length);
        c.pause().stop();
        // Five minutes since the latest stop reaches the limit: the PIN screen returns and the
        // read notice is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        c.restart().resume();
        assertFalse(content(c.get()) == c.get().web);
        assertEquals(0, LibrarySyncTest.active().length);
    }
}
