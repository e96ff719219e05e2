/*
 * Plays presentation 1 of the example data on a device paired before every test, checking what is
 * on screen, how long each slide stays, how pausing and resuming move the show on, the periodic
 * refresh check, error reporting and the slide store. play creates the activity and waits for the
 * first image, willkommen.png; untilNextSlide then advances the looper clock in 10 ms steps and
 * returns how long a slide was shown. Several tests edit the copied presentation files under the
 * temporary folder before the activity starts, so the server hands out the changed data. Slide
 * order in the example is willkommen.png, an HTML page, a website, aktion.png, and optionally a
 * video added at the end.
 */
package de.ixrato.displayer;

import static de.ixrato.displayer.Harness.advance;
import static de.ixrato.displayer.Harness.await;
import static de.ixrato.displayer.Harness.count;
import static de.ixrato.displayer.Harness.onScreen;
import static de.ixrato.displayer.Harness.untilNextSlide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import de.ixrato.displayer.model.SlideItem;
import de.ixrato.displayer.util.ChecksumUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.SignageServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Folder "1" under this root holds presentation 1's files as the server serves them.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SignageServer server;
    private MainActivity activity;

    /**
     * Each test starts paired with presentation 1 stored, so creating the activity starts playback
     * straight away.
     */
    @Before
    public void pairedDevice() throws Exception {
        server = Harness.server(tmp.getRoot());
        Harness.pairedDevice(server, 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the controller so that tests can pause, resume or destroy the activity afterwards.
     */
    private ActivityController<MainActivity> play() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await("first slide", () -> onScreen(activity).equals("willkommen.png"));
        return controller;
    }

    /** Adds a video slide, clip.mp4, at the end of presentation 1. */
    private void addVideoSlide() throws Exception {
        // Must run before play so that the download includes the new slide.
        File folder = new File(tmp.getRoot(), "1");
        Files.write(new File(folder, "clip.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String slides = new String(Files.readAllBytes(new File(folder, "slides.json").toPath()), "UTF-8");
        // The pattern matches only a closing bracket at the end of the file, so the new object is
        // placed inside the slide array; with position 5 it plays after the four existing slides.
        Files.write(new File(folder, "slides.json").toPath(), slides.replaceFirst("\\]\\s*$",
                ", {\"slide_id\": 15, \"slide_position\": 5, \"slide_type\": \"video\", \"content_name\": \"clip.mp4\"}]").getBytes("UTF-8"));
    }

    @Test
    public void playsEverySlideTypeOfTheDownloadedPresentation() throws Exception {
        addVideoSlide();
        play();

        // Five slides are stored: the four of the example and the added video.
        List<SlideItem> stored = new PresentationDao(activity).loadSlides(1);
        assertEquals(5, stored.size());
        for (SlideItem slide : stored) {
            // Slides with a checksum must have a downloaded file with the same MD5, and an
            // unreadable file yields an empty string, which fails the match.
            if (slide.getChecksum() != null) {
                assertEquals(slide.getChecksum(), ChecksumUtil.calculate(new File(slide.getPresentationPath())));
            }
        }
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, activity.findViewById(R.id.controls_view).getVisibility());
        // The first slide's scrolling text is shown in the scroll view.
        assertEquals("Willkommen im Foyer", ((TextView) activity.findViewById(R.id.textview)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollview).getVisibility());

        untilNextSlide(activity);
        assertEquals("html", onScreen(activity));
        FrameLayout web = activity.findViewById(R.id.webview_container);
        // The HTML slide is loaded with a base URL, and logo.png must sit in that folder so the
        // relative image source resolves.
        ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView) web.getChildAt(0)).getLastLoadDataWithBaseURL();
        assertTrue(html.data, html.data.contains("<img src=\"logo.png\""));
        assertTrue(new File(html.baseUrl.substring("file://".length()), "logo.png").isFile());

        // The HTML slide lasts about 11000 ms; the wider margin allows for the scrolling text's
        // animator moving the clock.
        assertEquals(11000, untilNextSlide(activity), 500);
        assertEquals("https://example.org/", onScreen(activity));
        untilNextSlide(activity);
        assertEquals("aktion.png", onScreen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.scrollview).getVisibility());
        TextView button = activity.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Mehr erfahren", button.getText().toString());
        // aktion.png has a link button and lasts 8000 ms within 100.
        assertEquals(8000, untilNextSlide(activity), 100);

        VideoView video = activity.findViewById(R.id.video_view);
        assertEquals("clip.mp4", onScreen(activity));
        // The video view plays the file stored for the fifth slide.
        assertEquals(stored.get(4).getPresentationPath(), shadowOf(video).getVideoPath());
        // A video slide moves on only when playback ends, so firing the completion listener by
        // hand brings the show round to the first slide.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("willkommen.png", onScreen(activity));

        while (!onScreen(activity).equals("aktion.png")) untilNextSlide(activity);
        // The link button opens its page and shows a close button; closing it moves the show on to
        // the slide after aktion.png, the video.
        button.performClick();
        assertEquals("https://example.org/aktion", onScreen(activity));
        View close = activity.findViewById(R.id.close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(View.GONE, close.getVisibility());
        assertEquals("clip.mp4", onScreen(activity));
    }

    @Test
    public void resumesFromTheStoreWithoutDownloadingAgain() throws Exception {
        // A full run and teardown first, so the second play starts from what was stored.
        play().pause().stop().destroy();
        long slideLists = count(server, "/slides");
        long media = count(server, "/slide/11");

        play();
        // Unchanged request counts for the slide list and for the media of slide 11 show that the
        // second run reads only the store.
        assertEquals(slideLists, count(server, "/slides"));
        assertEquals(media, count(server, "/slide/11"));
        for (SlideItem slide : new PresentationDao(activity).loadSlides(1)) {
            if (slide.getChecksum() != null) {
                assertEquals(slide.getChecksum(), slide.computeFileChecksum());
            }
        }
    }

    @Test
    public void goesOnAfterAPauseDuringAnImageSlide() throws Exception {
        ActivityController<MainActivity> controller = play();
        controller.pause();
        // While paused, 20 s of clock does not move the show on.
        advance(20000);
        assertEquals("willkommen.png", onScreen(activity));

        // Resuming moves on to the next slide at once, and the show then keeps its usual order
        // round to the start.
        controller.resume();
        assertEquals("html", onScreen(activity));
        untilNextSlide(activity);
        assertEquals("https://example.org/", onScreen(activity));
        untilNextSlide(activity);
        assertEquals("aktion.png", onScreen(activity));
        untilNextSlide(activity);
        assertEquals("willkommen.png", onScreen(activity));
        untilNextSlide(activity);
        assertEquals("html", onScreen(activity));
    }

    @Test
    public void goesOnOnceAfterAPauseDuringAWebsiteSlide() throws Exception {
        // Without the scrolling text, whose animator moves Robolectric's clock, every duration can be measured.
        File slides = new File(tmp.getRoot(), "1/slides.json");
        // Turns off the scrolling text in the served slide list before play, so the measured
        // durations are exact.
        Files.write(slides.toPath(), new String(Files.readAllBytes(slides.toPath()), "UTF-8")
                .replace("\"scrolltext_active\": 1", "\"scrolltext_active\": 0").getBytes("UTF-8"));
        ActivityController<MainActivity> controller = play();
        untilNextSlide(activity);
        untilNextSlide(activity);
        assertEquals("https://example.org/", onScreen(activity));
        // Pauses one second into the website slide and stays paused for three seconds of clock.
        advance(1000);
        controller.pause();
        advance(3000);

        // After resuming, the show moves on once to aktion.png, and each later slide gets its full
        // time: 8000, 8000 and 11000 ms, so no extra timer from the pause fires.
        controller.resume();
        assertEquals("aktion.png", onScreen(activity));
        assertEquals(8000, untilNextSlide(activity), 100);
        assertEquals("willkommen.png", onScreen(activity));
        assertEquals(8000, untilNextSlide(activity), 100);
        assertEquals("html", onScreen(activity));
        assertEquals(11000, untilNextSlide(activity), 500);
    }

    @Test
    public void goesOnOnceAfterAPauseDuringAVideoSlide() throws Exception {
        addVideoSlide();
        ActivityController<MainActivity> controller = play();
        while (!onScreen(activity).equals("clip.mp4")) untilNextSlide(activity);
        controller.pause();
        // Pausing and resuming during the video moves straight on to the first slide.
        controller.resume();
        assertEquals("willkommen.png", onScreen(activity));

        VideoView video = activity.findViewById(R.id.video_view);
        MediaPlayer.OnCompletionListener end = shadowOf(video).getOnCompletionListener();
        // If the video view still has a completion listener, firing it must not move the show on a
        // second time.
        if (end != null) end.onCompletion(null);
        assertEquals("the video left behind does not advance the show", "willkommen.png", onScreen(activity));
    }

    @Test
    public void reloadsOnRefreshOnlyWhenTheServerHasChanges() throws Exception {
        play();
        long slideLists = count(server, "/slides");

        // One minute of clock brings the refresh check, which is the second /presentation/1
        // request after the initial load.
        advance(60000);
        await("refresh check", () -> count(server, "/presentation/1") == 2);
        // Running the looper without moving the clock while real time passes gives background work
        // the chance to start a reload, which must not happen.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            advance(0);
        }
        assertEquals("no reload", 2, count(server, "/presentation/1"));
        assertEquals(slideLists, count(server, "/slides"));

        // Moving the served slide list's modification time five seconds ahead is the only change
        // made; after the next minute's check the slide list is fetched once more.
        assertTrue(new File(tmp.getRoot(), "1/slides.json").setLastModified(System.currentTimeMillis() + 5000));
        advance(60000);
        await("reload", () -> count(server, "/slides") == slideLists + 1);
    }

    @Test
    public void reportsAPresentationTheServerCannotGive() throws Exception {
        // Presentation 9 is not in the example data, so loading ends with the loading error
        // dialog.
        Harness.prefs().edit().putInt("presentationId", 9).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        Harness.dialog(activity.getString(R.string.dialog_title_error_loading));
    }

    @Test
    public void stopsLoadingWhenThePresentationFolderCannotBeMade() throws Exception {
        // A plain file already holds the name of the presentations folder, so the folder cannot be
        // created.
        assertTrue(new File(Harness.app().getExternalFilesDir(null), "presentations").createNewFile());
        activity = Robolectric.setupActivity(MainActivity.class);

        // The dialog title names the failing step, nothing is stored and nothing is shown.
        Harness.dialog(activity.getString(R.string.dialog_title_error_loading) + " at getSlides");
        assertTrue(new PresentationDao(activity).loadSlides(1).isEmpty());
        assertEquals("", onScreen(activity));
    }

    /**
     * Writes straight to the store without a server: 30 slides with 100000 characters of HTML
     * each, about 3,000,000 characters, more than one cursor window holds, so loadSlides must read
     * past the first window to return all 30.
     */
    @Test
    public void loadsEveryStoredSlideOfAPresentationLargerThanOneCursorWindow() {
        PresentationDao store = new PresentationDao(Harness.app());
        // A 100000-character string of 'x', built by replacing the zero characters of a new array.
        String html = new String(new char[100000]).replace('\0', 'x');
        for (int id = 1; id <= 30; id++) {
            SlideItem slide = new SlideItem(Harness.app());
            slide.setSlideId(id);
            slide.setPresentationId(7);
            slide.setSlideType("html");
            slide.setHtml(html);
            store.saveSlide(slide);
        }
        assertEquals(30, store.loadSlides(7).size());
    }

    @Test
    public void showsTheRefusedLicence() throws Exception {
        play();
        TextView message = activity.findViewById(R.id.license_message);
        // The server's licence answer for this device ends in a banner showing the revoked-licence
        // text.
        await("licence banner", () -> activity.findViewById(R.id.license_container).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.status_license_revoked), message.getText().toString());
    }

    @Test
    public void reportsAMediaFileTheServerLacks() throws Exception {
        // Removes the file of aktion.png from the server data, so downloading its media fails.
        assertTrue(new File(tmp.getRoot(), "1/aktion.png").delete());
        activity = Robolectric.setupActivity(MainActivity.class);

        // Playback does not start: the error dialog appears, the controls stay visible and nothing
        // is shown.
        Harness.dialog(activity.getString(R.string.dialog_title_error_playing));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls_view).getVisibility());
        assertEquals("", onScreen(activity));
        // The failure is also posted to the server's log with the presentation id and the path of
        // the failed media request.
        await("log post", () -> server.logPosts.stream().anyMatch(post -> "1".equals(post.get("presentationId"))
                && post.get("message").contains("/slide/14")));
    }
}
