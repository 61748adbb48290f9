package com.bellatec.radio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in servers of stubs/server where the app's strings point, and waits on the app's threads. */
final class StandIn {
    static final Path SHIPPED_DATA = Paths.get("stubs/server/data");

    private StandIn() {
    }

    static StandInServer start(Path data) throws IOException {
        // The port is fixed at 8000, so a second server fails to bind with an IOException until
        // the first is closed.
        return new StandInServer(8000, data);
    }

    /** Writes a data folder of its own: name, content, name, content... */
    static Path data(Path folder, String... namesAndContents) throws IOException {
        // Arguments go in name/content pairs, and an odd count throws on the last name. Existing
        // files are overwritten, and the folder must already exist.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.write(folder.resolve(namesAndContents[i]), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    /** Whether a live thread is running code of the given class. */
    static boolean running(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Nested and anonymous classes count too, since their names are the outer name
                // followed by '$'.
                if (frame.getClassName().equals(type.getName()) || frame.getClassName().startsWith(type.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs what the app's threads posted to the main looper until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with 50 ms sleeps give the 10 s of the failure message.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met within 10 s");
    }
}
