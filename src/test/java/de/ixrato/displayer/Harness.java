package de.ixrato.displayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    /** Calls the stand-in as a client other than the app (POST when a form is given). */
    static String call(SignageServer server, String path, String form, String instanceId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (instanceId != null) connection.setRequestProperty("InstanceID", instanceId);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Queues and pairs a device as the server's dashboard would, and stores its settings in the app. */
    static void pairedDevice(SignageServer server, int presentationId) throws IOException {
        String pin = JsonParser.parseString(call(server, "/api/v3/device/queue", "InstanceID=test", null))
                .getAsJsonObject().get("connection_pin").getAsString();
        call(server, "/api/v3/admin/pair", "pin=" + pin + "&presentation_id=" + Math.max(presentationId, 1), null);
        String token = JsonParser.parseString(call(server, "/api/v3/device/status", null, "test"))
                .getAsJsonObject().get("deviceToken").getAsString();
        SharedPreferences.Editor editor = prefs().edit().putString("InstanceID", "test").putString("DeviceToken", token);
        if (presentationId > 0) editor.putInt("presentationId", presentationId);
        editor.commit();
    }

    /** What the show has on screen: the image's or video's file name, the page's URL, or "html". */
    static String onScreen(MainActivity activity) {
        FrameLayout web = activity.findViewById(R.id.webview_container);
        ImageView image = activity.findViewById(R.id.image_view);
        VideoView video = activity.findViewById(R.id.video_view);
        if (web.getChildCount() > 0) {
            String url = shadowOf((WebView) web.getChildAt(web.getChildCount() - 1)).getLastLoadedUrl();
            return url == null ? "html" : url;
        }
        if (image.getVisibility() == View.VISIBLE) {
            return new File(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath()).getName();
        }
        if (video.getVisibility() == View.VISIBLE) return new File(shadowOf(video).getVideoPath()).getName();
        return "";
    }

    /** How many requests the stand-in has had for paths ending so. */
    static long count(SignageServer server, String pathEnd) {
        return server.requests.stream().filter(r -> r.endsWith(pathEnd)).count();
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

    /** Waits for an alert dialog with this title (a progress dialog may come first) and gives it. */
    static AlertDialog dialog(String title) throws InterruptedException {
        await("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Moves the clock on in small steps until the show has something else on screen; gives the time taken. */
    static long untilNextSlide(MainActivity activity) {
        String shown = onScreen(activity);
        long start = SystemClock.uptimeMillis();
        while (onScreen(activity).equals(shown)) {
            assertTrue("stays on " + shown, SystemClock.uptimeMillis() - start < 60000);
            advance(10);
        }
        return SystemClock.uptimeMillis() - start;
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
