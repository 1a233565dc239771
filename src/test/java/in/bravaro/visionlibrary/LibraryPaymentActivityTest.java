/*
 * Runs LibraryPaymentActivity with the four extras the bridge sends, against the payment SDK
 * classes under stubs, which always report failure by posting to the main looper. checkout idles
 * that looper so the failure dialog exists before a test looks for it, and assertReturned checks
 * that the activity finished with RESULT_OK and the order id.
 */
package in.bravaro.visionlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Checkout as the main screen starts it, with the payment stand-in answering unpaid. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPaymentActivityTest {
    private static LibraryPaymentActivity checkout(String order, String kind) {
        Intent intent = new Intent().putExtra("order", order).putExtra("session", "session_0123456789")
            .putExtra("mode", "sandbox").putExtra("kind", kind);
        LibraryPaymentActivity a = Robolectric.buildActivity(LibraryPaymentActivity.class, intent).setup().get();
        // Delivers the failure callback that doPayment posted.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void assertReturned(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("order_1", shadowOf(a).getResultIntent().getStringExtra("order"));
    }

    @Test public void invalidExtrasFinishWithNoResult() {
        // An order id with a dot is refused: the activity finishes at once with RESULT_CANCELED
        // and no payment starts.
        Activity a = checkout("order.1", "upi");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test public void failedUpiOffersCardsAndCheckStatusReturnsTheOrder() {
        Activity a = checkout("order_1", "upi");
        AlertDialog upi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UPI checkout could not complete", shadowOf(upi).getTitle().toString());
        // After UPI fails, the neutral button moves on to web checkout, which fails as well; that
        // dialog's positive button returns the order.
        upi.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog web = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Checkout could not complete", shadowOf(web).getTitle().toString());
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertReturned(a);
    }

    @Test public void verifiedPaymentReturnsTheOrder() {
        LibraryPaymentActivity a = checkout("order_1", "web");
        // Calls the success callback directly, as the SDK would after a verified payment.
        a.onPaymentVerify("order_1");
        assertReturned(a);
    }
}
