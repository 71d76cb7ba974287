// Stand-in for android.support.v7.app.AppCompatActivity (com.android.support:appcompat-v7), whose
// android.arch.lifecycle dependencies are not served: the framework Activity with the support
// getters mapped onto the framework's action bar and fragment manager.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    /**
     * This returns the framework FragmentManager, unlike appcompat, which returns the
     * support-library one.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
