/*
 * Drives the main activity's menu actions, the gesture that leaves playback and the lifecycle
 * logging against a local SignageServer built over a copy of the example data. The server is
 * started and the device paired before the activity is created, either by start or inside the
 * test, and stopServer shuts the server down after each test. Results are read from the status
 * text, the window's fullscreen flag, Harness.onScreen for the current slide, the dialogs
 * Robolectric records and the server's request and log lists.
 */
package de.ixrato.displayer;

import static de.ixrato.displayer.Harness.advance;
import static de.ixrato.displayer.Harness.await;
import static de.ixrato.displayer.Harness.onScreen;
import static de.ixrato.displayer.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import de.ixrato.displayer.model.PresentationItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.SignageServer;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Each test gets a fresh root into which Harness copies the example data, so no test sees
     * files changed or served by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null when a test fails before a server is made, which is why stopServer checks it.
     */
    private SignageServer server;
    private MainActivity activity;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * The argument picks the setup: a negative value leaves the device unpaired and without a
     * token; zero pairs it (Harness pairs with presentation 1 then) but stores no presentation id;
     * a positive value pairs it, stores that id and waits for the first slide.
     */
    private MainActivity start(int presentationId) throws Exception {
        server = Harness.server(tmp.getRoot());
        if (presentationId >= 0) Harness.pairedDevice(server, presentationId);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Waiting here means later assertions see the show already playing, for example with the
        // fullscreen flag set.
        if (presentationId > 0) await("first slide", () -> !onScreen(activity).isEmpty());
        return activity;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * Playback sets FLAG_FULLSCREEN and leaving it clears the flag, so the bit tells the tests
     * whether the show is running.
     */
    private boolean fullscreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void picksAPresentationFromTheServersList() throws Exception {
        // Paired but with no stored presentation, so picking a presentation is what starts
        // playback.
        start(0);
        shadowOf(activity).clickMenuItem(R.id.action_pick);
        // Harness.dialog waits for the title because a progress dialog can appear before the list.
        AlertDialog dialog = Harness.dialog(activity.getString(R.string.app_name) + " v1.0");
        ListView list = (ListView) shadowOf(dialog).getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Foyer", ((PresentationItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Schaufenster", ((PresentationItem) list.getAdapter().getItem(1)).getTitle());

        // Both position and id are 1, yet 2 is stored, so the stored id comes from the chosen item
        // rather than from the click arguments.
        list.performItemClick(null, 1, 1);
        assertEquals(2, prefs().getInt("presentationId", -1));
        await("chosen presentation", () -> onScreen(activity).equals("angebot.png"));
    }

    @Test
    public void pickWithoutTokenAsksToLogIn() throws Exception {
        // No token is stored, so the pick action shows the login text instead of fetching the
        // list.
        start(-1);
        shadowOf(activity).clickMenuItem(R.id.action_pick);
        await("login text", () -> status().equals(activity.getString(R.string.status_login_required)));
    }

    @Test
    public void pickWithTheServerStoppedShowsTheError() throws Exception {
        start(0);
        // Stopping the server after start makes the list request fail, and the connection error's
        // class name reaches the status text while the activity stays open.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_pick);
        await("error text", () -> status().contains("ConnectException"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playStartsTheStoredPresentationAgain() throws Exception {
        start(1);
        // The exit button leaves playback, which the cleared fullscreen flag confirms before play
        // is tried.
        activity.findViewById(R.id.button_exit).performClick();
        assertFalse(fullscreen());
        long slideLists = Harness.count(server, "/slides");

        // Play restarts from the stored slides: fullscreen returns, the first slide shows without
        // waiting, and the unchanged /slides count proves nothing was downloaded again.
        shadowOf(activity).clickMenuItem(R.id.action_play);
        assertTrue(fullscreen());
        assertEquals("willkommen.png", onScreen(activity));
        assertEquals(slideLists, Harness.count(server, "/slides"));
    }

    @Test
    public void playWithoutPresentationAsksToReconnect() throws Exception {
        start(-1);
        shadowOf(activity).clickMenuItem(R.id.action_play);
        // With no presentation stored, play only sets the reconnect text.
        assertEquals(activity.getString(R.string.status_reconnect_device), status());
    }

    @Test
    public void aboutShowsNameVersionAndImprint() throws Exception {
        start(-1);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The about dialog carries the same title as the pick dialog and the imprint as its
        // message.
        AlertDialog dialog = Harness.dialog(activity.getString(R.string.app_name) + " v1.0");
        assertEquals(activity.getString(R.string.imprint), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Builds a single-stroke gesture from the points, stamping them 20 ms apart starting at 20.
     */
    private static Gesture stroke(float[][] points) {
        ArrayList<GesturePoint> list = new ArrayList<>();
        long time = 0;
        for (float[] point : points) list.add(new GesturePoint(point[0], point[1], time += 20));
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(list));
        return gesture;
    }

    @Test
    public void theUGestureStopsPlaybackAndOthersDoNot() throws Exception {
        start(1);
        GestureOverlayView overlay = activity.findViewById(R.id.gesture_overlayview);
        // A straight left-to-right line is not the U, so playback goes on and the window stays
        // fullscreen.
        activity.onGesturePerformed(overlay, stroke(new float[][] {{200, 400}, {600, 400}, {1000, 400}}));
        assertTrue(fullscreen());

        // A U drawn larger, elsewhere and less even than the one in res/raw/gestures: down, round, up.
        List<float[]> u = new ArrayList<>();
        // Left leg at x 150, going down from y 200 to y 605 (200 + 45 × 9).
        for (int i = 0; i < 10; i++) u.add(new float[] {150, 200 + 45 * i});
        // Half circle around (300, 650) with radius 150: angle 0 gives (150, 650), angle π/2 gives
        // (300, 800) at the bottom, and angle π gives (450, 650).
        for (int i = 0; i <= 12; i++) {
            double angle = Math.PI * i / 12;
            u.add(new float[] {(float) (300 - 150 * Math.cos(angle)), (float) (650 + 150 * Math.sin(angle))});
        }
        // Right leg at x 460, going up from y 610 (250 + 40 × 9) to y 250.
        for (int i = 9; i >= 0; i--) u.add(new float[] {460, 250 + 40 * i});
        activity.onGesturePerformed(overlay, stroke(u.toArray(new float[0][])));
        assertFalse(fullscreen());
        assertEquals(activity.getString(R.string.status_playback_stopped), status());
        // The controls and action bar appear after a delay, so 300 ms of clock is run before
        // checking them.
        advance(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls_view).getVisibility());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void lifecycleIsLoggedToTheServer() throws Exception {
        // Sets the server up by hand and pairs without a presentation, so no playback runs while
        // the activity passes through all its lifecycle steps.
        server = Harness.server(tmp.getRoot());
        Harness.pairedDevice(server, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        List<String> messages = new ArrayList<>();
        Intent intent;
        // Robolectric records started services without running them, so each intent is taken in
        // turn, its message noted and LogService run by hand to post it to the server.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            messages.add(intent.getStringExtra("message"));
            Robolectric.buildIntentService(LogService.class, intent).create().startCommand(0, 1);
        }
        List<String> expected = Arrays.asList("onCreate", "onResume", "onPause", "onStop", "onDestroy");
        // The intents come out in lifecycle order, so the message list must match this order
        // exactly.
        assertEquals(expected, messages);
        // The posts reach the server from background work, so the test waits for all five and then
        // checks them as a set, not in order.
        await("log posts", () -> server.logPosts.size() == expected.size());
        assertTrue(server.logPosts.stream().map(post -> post.get("message")).collect(Collectors.toList()).containsAll(expected));
    }
}
