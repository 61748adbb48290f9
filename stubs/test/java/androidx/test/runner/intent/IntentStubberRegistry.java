/* Stand-in, on the test classpath only, for this class of androidx.test:monitor (an aar that Maven Central lacks), which Robolectric calls. */
package androidx.test.runner.intent;

/** No stubber is ever loaded, so every intent goes through as started. */
public final class IntentStubberRegistry {
    public static boolean isLoaded() { return false; }

    public static IntentStubber getInstance() { return null; }
}
