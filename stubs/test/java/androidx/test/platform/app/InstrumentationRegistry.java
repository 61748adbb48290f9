/* Stand-in, on the test classpath only, for this class of androidx.test:monitor (an aar that Maven Central lacks), which Robolectric calls. */
package androidx.test.platform.app;

public final class InstrumentationRegistry {
    /**
     * Keeps nothing, unlike the real registry.
     */
    public static void registerInstance(android.app.Instrumentation instrumentation, android.os.Bundle arguments) { }
}
