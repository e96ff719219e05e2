// Stand-in for the support library's AppCompatActivity (its AARs can't be built here): only the
// members the app calls, handing on to the framework's Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** The framework's action bar of this window, or null when the theme has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
