package de.ixrato.displayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.SignageServer;

/** Shared steps of the tests: the stand-in over a copy of the example data, and the main looper. */
final class Harness {

    private Harness() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Copies stubs/example into the folder and gives it back. */
    static File copyExample(File folder) throws IOException {
        Path from = new File("stubs/example").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = folder.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return folder;
    }

    /** Starts the stand-in over a fresh copy of stubs/example and points the app's setting at it. */
    static SignageServer server(File folder) throws IOException {
        SignageServer server = new SignageServer(0, copyExample(folder));
        prefs().edit().putString("server_address", "http://127.0.0.1:" + server.getPort()).commit();
        return server;
    }

    /** Runs the main looper, without moving its clock, until the condition holds (20 s at most). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
