// The host's part for a run of the app (Robolectric is its host here), not a test: starts the
// stand-in server over a data folder, points the app's server setting at it, starts MainActivity
// and runs it in real time, starting the services it starts, printing its log and writing a
// screenshot of the window to target/screen.png every few seconds.
//   mvn -q test -Dtest=RunApp -Dseconds=120 [-Dport=8080] [-Ddata=stubs/example]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import de.ixrato.displayer.LogService;
import de.ixrato.displayer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SignageServer server = new SignageServer(Integer.getInteger("port", 8080), new File(System.getProperty("data", "stubs/example")));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_address", "http://127.0.0.1:" + server.getPort()).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long start = System.currentTimeMillis();
        long appStart = SystemClock.uptimeMillis();
        long shot = 0;
        while (System.currentTimeMillis() - start < Integer.getInteger("seconds", 60) * 1000L) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Robolectric moves the app's clock on by itself at times (seen when the scrolling text
            // starts); the clock then waits here until real time has caught up.
            long behind = (now - start) - (SystemClock.uptimeMillis() - appStart);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
            startServices(app);
            if (now - shot >= 3000) {
                shot = now;
                screenshot(controller.get().getWindow().getDecorView());
            }
        }
        controller.pause().stop().destroy();
        startServices(app);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private static void startServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(LogService.class, intent).create().startCommand(0, 1);
        }
    }

    private static void screenshot(View window) {
        if (window.getWidth() == 0) return;
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("No screenshot: " + e);
        }
    }
}
