// Stand-in for androidx.appcompat's AppCompatActivity, whose AAR does not resolve under Maven and
// whose resources do not link with Debian's aapt: a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
