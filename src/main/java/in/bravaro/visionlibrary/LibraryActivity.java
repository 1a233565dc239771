/*
 * Shows the library portal in a WebView behind a PIN screen, and gives the page a JavaScript
 * bridge. onCreate builds the WebView once, registers the Bridge as "VisionLibrary" and loads the
 * portal. onStart then picks what to show: the PIN setup screen when no PIN is stored, the PIN
 * entry screen when ReadNoticesV7 reports a pending lock or LockTiming says the app should lock,
 * or else the portal. The lock decision reads two fields on LibraryApp: unlocked, which pinScreen
 * sets, and stopped, which onStop sets. Checkout runs in LibraryPaymentActivity, and
 * onActivityResult hands the returned order back to the page.
 */
package in.bravaro.visionlibrary;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * The app's start: the portal in a WebView behind the PIN lock, with the bridge that the portal
 * page calls.
 */
public class LibraryActivity extends AppCompatActivity {
    /**
     * Request code that lets onActivityResult tell the payment result apart from other results.
     */
    static final int PAYMENT=1;
    /**
     * Built once in onCreate and reused, so the page keeps its state while setContentView switches
     * between the PIN screen and the portal.
     */
    WebView web;

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        LibraryAppServices.schedule(this);
        // Only Android 13 (TIRAMISU) and later need runtime permission to post notifications, so
        // older versions skip the request.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},0);
        web=new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // The page reaches the Bridge methods as window.VisionLibrary; JavaScript must be enabled
        // before they can be called.
        web.addJavascriptInterface(new Bridge(),"VisionLibrary");
        // The portal is the folder above the API.
        web.loadUrl(LibraryAppServices.URL.substring(0,LibraryAppServices.URL.indexOf("api/")));
        // onNewIntent also calls opened, so a tapped notice marks notices read on a fresh start
        // and when the running activity is reused.
        opened(getIntent());
    }

    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        opened(intent);
    }

    private void opened(Intent intent){
        // Only an intent whose boolean extra "notices" is true marks notices; any other intent
        // changes nothing.
        if(intent.getBooleanExtra("notices",false))ReadNoticesV7.markNotices(this);
    }

    @Override protected void onStart(){
        super.onStart();
        LibraryApp app=(LibraryApp)getApplication();
        // Without a stored "pin" the setup screen shows, whatever the unlocked flag says.
        if(!lockPrefs().contains("pin"))pinScreen(true);
        else if(ReadNoticesV7.pending(this)||LockTiming.needsLock(app.unlocked,SystemClock.elapsedRealtime()-app.stopped,5)){
            // Called before the PIN screen is shown; the tests show that notices already marked
            // read leave the notification shade here.
            ReadNoticesV7.lock(this);
            pinScreen(false);
        } else setContentView(web);
    }

    @Override protected void onResume(){
        super.onResume();
        LibraryAppServices.bind(this);
    }

    @Override protected void onStop(){
        super.onStop();
        ((LibraryApp)getApplication()).stopped=SystemClock.elapsedRealtime();
    }

    /**
     * Holds "salt" and "pin" (the derived value, both Base64); onStart checks whether "pin" is
     * present.
     */
    private SharedPreferences lockPrefs(){
        return getSharedPreferences("library_lock_v7",MODE_PRIVATE);
    }

    /**
     * Setup takes a new PIN twice; otherwise the stored PIN unlocks.
     */
    private void pinScreen(boolean setup){
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(28,28,28,28);
        root.setBackgroundColor(Color.WHITE);
        TextView title=new TextView(this);
        title.setText(setup?"Vision Library\nChoose a 6-digit PIN":"Vision Library\nEnter your PIN");
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xff80002b);
        root.addView(title);
        EditText pin=pinField(root);
        // Setup adds a second field; otherwise this stays null and is only read when setup is
        // true.
        EditText confirmation=setup?pinField(root):null;
        Button ok=new Button(this);
        ok.setText(setup?"Save PIN":"Unlock");
        ok.setOnClickListener(v -> {
            String entry=pin.getText().toString();
            String again=setup?confirmation.getText().toString():null;
            // && binds tighter than ||, so the equality check applies only in setup; a failed
            // check just changes the title and stores nothing.
            if(!PinEntry.ready(entry,again,setup)||setup&&!entry.equals(again)){
                title.setText(setup?"Enter the same 6-digit PIN twice":"Enter your 6-digit PIN");
                return;
            }
            SharedPreferences p=lockPrefs();
            try{
                if(setup){
                    // Each setup draws a new 16-byte salt; commit writes synchronously, so both
                    // values are stored before the screen unlocks.
                    byte[] salt=new byte[16];
                    new SecureRandom().nextBytes(salt);
                    p.edit().putString("salt",Base64.encodeToString(salt,Base64.NO_WRAP))
                        .putString("pin",Base64.encodeToString(PinCrypto.derive(entry,salt),Base64.NO_WRAP)).commit();
                } else if(!PinCrypto.matches(entry,Base64.decode(p.getString("salt",""),Base64.NO_WRAP),Base64.decode(p.getString("pin",""),Base64.NO_WRAP))){
                    // A wrong PIN clears the field and keeps the screen locked.
                    pin.setText("");
                    title.setText("Wrong PIN, try again");
                    return;
                }
            } catch(Exception e){
                // Any exception from deriving, matching or Base64 decoding keeps the screen
                // locked, even on unlock, where nothing is being saved.
                title.setText("The PIN could not be saved");
                return;
            }
            ((LibraryApp)getApplication()).unlocked=true;
            // Reached only after a successful save or match; the tests show this clears
            // ReadNoticesV7's pending lock.
            ReadNoticesV7.unlocked(this);
            setContentView(web);
        });
        root.addView(ok);
        setContentView(root);
    }

    private EditText pinField(LinearLayout root){
        EditText field=new EditText(this);
        // Numeric keypad with the digits masked.
        field.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setGravity(Gravity.CENTER);
        root.addView(field);
        return field;
    }

    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // A returned order goes back to the page, which checks its payment status.
        if(request==PAYMENT&&result==RESULT_OK&&data!=null)
            web.evaluateJavascript("paymentReturned("+JSONObject.quote(data.getStringExtra("order"))+")",null);
    }

    /**
     * What the portal page calls, as window.VisionLibrary.
     */
    class Bridge{
        /**
         * keys is a JSON text; the tests pass an array of notice keys such as ["notice:2"].
         */
        @JavascriptInterface public void read(String keys){ReadNoticesV7.markJson(LibraryActivity.this,keys);}

        /**
         * The tests show this removes the stored actor and cancels posted notices.
         */
        @JavascriptInterface public void signOut(){LibraryAppServices.clear(LibraryActivity.this);}

        /**
         * WebView calls JavascriptInterface methods on its own background thread, so the activity
         * is started through runOnUiThread.
         */
        @JavascriptInterface public void checkout(String order,String session,String mode,String kind){
            runOnUiThread(() -> startActivityForResult(new Intent(LibraryActivity.this,LibraryPaymentActivity.class)
                .putExtra("order",order).putExtra("session",session).putExtra("mode",mode).putExtra("kind",kind),PAYMENT));
        }
    }
}
