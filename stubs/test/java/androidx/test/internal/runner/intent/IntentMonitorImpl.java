/* Stand-in, on the test classpath only, for this class of androidx.test:monitor (an aar that Maven Central lacks), which Robolectric calls. */
package androidx.test.internal.runner.intent;

import android.content.Intent;
import androidx.test.runner.intent.IntentMonitor;

public class IntentMonitorImpl implements IntentMonitor {
    /**
     * Notifies no callbacks, unlike the real monitor.
     */
    public void signalIntent(Intent intent) { }
}
