/* Stand-in, on the test classpath only, for this class of androidx.test:monitor (an aar that Maven Central lacks), which Robolectric calls. */
package androidx.test.runner.intent;

import android.app.Instrumentation;
import android.content.Intent;

public interface IntentStubber {
    Instrumentation.ActivityResult getActivityResultForIntent(Intent intent);
}
