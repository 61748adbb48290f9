/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves: the app
 * calls only members of the platform's Activity, so it hands everything on to it.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
