/* Stand-in, on the test classpath only, for this class of androidx.test:monitor (an aar that Maven Central lacks), which Robolectric calls. */
package androidx.test.internal.runner.lifecycle;

import android.app.Activity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.Stage;

public class ActivityLifecycleMonitorImpl implements ActivityLifecycleMonitor {
    /**
     * Records nothing, unlike the real monitor.
     */
    public void signalLifecycleChange(Stage stage, Activity activity) { }
}
