/*
 * Covers the device's first contact with the server: showing a PIN to pair with, downloading the
 * paired presentation, and checking again when the server cannot be reached, is gone or answers
 * badly. The tests set server_address themselves and never pair beforehand, so the app always
 * starts without a token. To get a port where nothing answers, a ServerSocket is opened and closed
 * and its port kept, so a SignageServer started later on that same port becomes reachable. The
 * looper clock is advanced in steps of 1.5 s and 5 s so that the app's scheduled checks fall due.
 */
package de.ixrato.displayer;

import static de.ixrato.displayer.Harness.advance;
import static de.ixrato.displayer.Harness.await;
import static de.ixrato.displayer.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixrato.displayer.model.SlideItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SignageServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SignageServer server;
    /**
     * Kept so that a server started later takes over the port the app is already set to use.
     */
    private int port;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void showsPinThenPlaysThePairedPresentation() throws Exception {
        server = Harness.server(tmp.getRoot());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView pin = activity.findViewById(R.id.connection_pin);

        // After 1.5 s of clock the first check has run and the PIN shown is the one stored as
        // ConnectionPIN.
        advance(1500);
        await("PIN", () -> pin.getVisibility() == View.VISIBLE);
        assertEquals(prefs().getString("ConnectionPIN", null), pin.getText().toString());
        assertTrue(pin.getText().toString().matches("[0-9]{6}"));

        // Pairs the shown PIN as the server's dashboard would, and the next 2.5 s lets the app's
        // status check find the pairing and load presentation 1.
        Harness.call(server, "/api/v3/admin/pair", "pin=" + pin.getText() + "&presentation_id=1", null);
        advance(2500);
        ImageView image = activity.findViewById(R.id.image_view);
        await("first slide", () -> image.getVisibility() == View.VISIBLE);

        assertNotNull(prefs().getString("DeviceToken", null));
        PresentationDao store = new PresentationDao(activity);
        assertEquals("Foyer", store.loadPresentation(1).getTitle());
        List<SlideItem> slides = store.loadSlides(1);
        // The example's presentation 1 has four slides, and the first one's file is downloaded.
        assertEquals(4, slides.size());
        assertTrue(new File(slides.get(0).getPresentationPath()).isFile());
        assertNotNull(image.getDrawable());
    }

    /** Starts the app with its server setting on a free port where nothing answers, until it waits for the network. */
    private ActivityController<MainActivity> startWithoutServer() throws Exception {
        // Closing the socket frees its port, so requests to that port fail until a server is
        // started there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        prefs().edit().putString("server_address", "http://127.0.0.1:" + port).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = controller.get().findViewById(R.id.status_text);
        advance(1500);
        // The app shows the waiting-for-network text once its first check has failed.
        await("waiting text", () -> controller.get().getString(R.string.status_waiting_for_network).contentEquals(status.getText()));
        return controller;
    }

    @Test
    public void waitsForTheNetworkAndChecksAgain() throws Exception {
        MainActivity activity = startWithoutServer().get();

        // Starting the server on the same port and moving the clock five seconds lets the next
        // check reach it and show the PIN.
        server = new SignageServer(port, Harness.copyExample(tmp.getRoot()));
        advance(5000);
        TextView pin = activity.findViewById(R.id.connection_pin);
        await("PIN after the second check", () -> pin.getVisibility() == View.VISIBLE);
    }

    @Test
    public void stopsCheckingOnceDestroyed() throws Exception {
        ActivityController<MainActivity> controller = startWithoutServer();

        // The activity is destroyed before the server exists, so any later check would reach it.
        controller.pause().stop().destroy();
        server = new SignageServer(port, Harness.copyExample(tmp.getRoot()));
        // Ten seconds of clock plus a real half second give any leftover check time to run; no
        // /hello request proves that checking stopped.
        advance(10000);
        Thread.sleep(500);
        assertEquals(0, Harness.count(server, "/hello"));
    }

    @Test
    public void registersAgainAfterARefusedOrUnreadableAnswer() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>(Arrays.asList("{\"success\": false}", "kein JSON"));
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers /hello with an empty object and every other request with the next queued answer,
        // first a refusal and then text that is not JSON.
        broken.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith("/hello") ? "{}" : answers.remove(0)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        port = broken.getAddress().getPort();
        prefs().edit().putString("server_address", "http://127.0.0.1:" + port).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView status = activity.findViewById(R.id.status_text);

        advance(1500);
        await("refused registration", () -> "Anmeldung des Gerätes fehlgeschlagen".contentEquals(status.getText()));
        // Clearing the status means the second wait only passes once the unreadable answer sets
        // the failure text again.
        status.setText("");
        advance(5000);
        await("unreadable answer", () -> "Anmeldung des Gerätes fehlgeschlagen".contentEquals(status.getText()));
        // Stopping with no delay frees the port for the real server that follows.
        broken.stop(0);

        server = new SignageServer(port, Harness.copyExample(tmp.getRoot()));
        // The next check after five seconds reaches the working server and shows the PIN.
        advance(5000);
        TextView pin = activity.findViewById(R.id.connection_pin);
        await("PIN after the next check", () -> pin.getVisibility() == View.VISIBLE);
    }
}
