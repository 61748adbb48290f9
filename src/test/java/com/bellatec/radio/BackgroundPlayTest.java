/*
 * Runs BackgroundPlay the way the app reaches it: play() opens RadioActivity with a station's
 * extras, takes the service intent that screen started, and creates and binds the service from it.
 * Two lists shared by the hooks and tests record what happens off the test thread: crashes catches
 * uncaught exceptions from any thread, and players holds every MediaPlayer Robolectric creates.
 * Most tests fetch playlists and streams from the server StandIn.start runs and poll with
 * StandIn.waitUntil, because preparing happens on another thread. They finish by asserting that
 * crashes stayed empty; the last test checks PlsParser on each playlist format.
 */
package com.bellatec.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import com.spoledge.aacdecoder.MultiPlayer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the handler set in watch, so an exception on a background thread fails the test
     * through the final assertion even though it never reaches the test thread.
     */
    private final List<Throwable> crashes = new ArrayList<Throwable>();
    /**
     * Every player created, in order, so the newest one is the last element.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Kept so closeScreen can tear down the last opened screen; each play() call overwrites it.
     */
    private ActivityController<RadioActivity> screen;

    @Before
    public void watch() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void closeScreen() {
        if (screen != null) {
            // Finishes the lifecycle of the screen play() opened last.
            screen.pause().stop().destroy();
        }
        // Drops the handler so later tests don't add to this instance's list.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Opens the player screen from the station list, then creates and binds the service that it started, as the host does. */
    private ServiceController<BackgroundPlay> play(String link, String name, String codec) {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier records so the next started service read below is the one this screen
        // starts.
        shadowOf(app).clearStartedServices();
        Intent intent = new Intent(app, RadioActivity.class)
                .putExtra("stationStreamLink", link)
                .putExtra("stationStreamName", name)
                .putExtra("stationStreamImage", "http://localhost:8000/station.png")
                .putExtra("stationStreamCodec", codec)
                .putExtra("intentSource", "stationlist")
                .putExtra("destination", "house");
        screen = Robolectric.buildActivity(RadioActivity.class, intent).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric doesn't run started services by itself, so the service is created from the
        // screen's own intent and bound with it, which gives it the screen's extras.
        ServiceController<BackgroundPlay> service = Robolectric.buildService(BackgroundPlay.class, started).create();
        service.get().onBind(started);
        return service;
    }

    @Test
    public void playsThePlaylistsFirstStreamInTheForeground() throws Exception {
        String stream = "http://localhost:8000/stream/house-classics";
        // Registers the stream with ShadowMediaPlayer as 60000 ms long and prepared without delay,
        // so the player can take it as its data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        try (StandInServer server = StandIn.start(StandIn.SHIPPED_DATA)) {
            ServiceController<BackgroundPlay> service = play("http://localhost:8000/house-classics.pls", "House Classics", "mp3");

            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("House Classics", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The notification reopens the player screen for the same station, marked as coming
            // from the notification.
            Intent back = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(RadioActivity.class.getName(), back.getComponent().getClassName());
            assertEquals("House Classics", back.getStringExtra("stationStreamName"));
            assertEquals("http://localhost:8000/house-classics.pls", back.getStringExtra("stationStreamLink"));
            assertEquals("notification", back.getStringExtra("intentSource"));

            StandIn.waitUntil(BackgroundPlay::isPlaying);
            // The service's player is the newest one created, and its data source being this URL
            // shows that the first entry of the .pls was played.
            MediaPlayer player = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource(stream), shadowOf(player).getDataSource());

            service.destroy();
            // Destroying the service ends playback and clears its static running flag.
            assertFalse(BackgroundPlay.isPlaying());
            assertFalse(BackgroundPlay.isRunning);

            // The next station's notification opens the next station.
            screen.pause().stop().destroy();
            // A direct stream URL this time, without a playlist.
            ServiceController<BackgroundPlay> next = play(stream, "House Classics Direct", "mp3");
            back = shadowOf(shadowOf(next.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals("House Classics Direct", back.getStringExtra("stationStreamName"));
            assertEquals(stream, back.getStringExtra("stationStreamLink"));
            // Waits for its preparing thread, whose late onPrepared would otherwise play in the next test.
            StandIn.waitUntil(BackgroundPlay::isPlaying);
            next.destroy();
        }
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void playsAacThroughMultiPlayer() throws Exception {
        try (StandInServer server = StandIn.start(StandIn.SHIPPED_DATA)) {
            // With codec aac, playback goes through MultiPlayer, as the assertion below checks.
            ServiceController<BackgroundPlay> service = play("http://localhost:8000/stream/deep-house", "Deep House AAC", "aac");

            StandIn.waitUntil(BackgroundPlay::isPlaying);
            assertTrue(StandIn.running(MultiPlayer.class));

            service.destroy();
            // Stopping MultiPlayer finishes asynchronously, hence the wait before checking
            // isPlaying.
            StandIn.waitUntil(() -> !StandIn.running(MultiPlayer.class));
            assertFalse(BackgroundPlay.isPlaying());
        }
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void aacStillBufferingStopsWithTheService() throws Exception {
        // Port 0 takes a free loopback port, with a backlog of 1. The test plays the station
        // itself, so it decides how much of the stream exists when the service goes.
        try (ServerSocket station = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundPlay.class)
                    .putExtra("stationStreamLink", "http://localhost:" + station.getLocalPort() + "/stream")
                    .putExtra("stationStreamName", "Slow AAC")
                    .putExtra("stationStreamCodec", "aac");
            // Started without a screen, so no activity is left to close.
            ServiceController<BackgroundPlay> service = Robolectric.buildService(BackgroundPlay.class, intent).create();
            service.get().onBind(intent);
            try (Socket listener = station.accept()) {
                OutputStream out = listener.getOutputStream();
                // A reply header with a bitrate, then a first block of zero bytes, leaves the
                // player mid-stream.
                out.write("HTTP/1.0 200 OK\r\nicy-br: 128\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.write(new byte[1024]);
                // Destroyed while the connection is still open and delivering data.
                service.destroy();
                // More data arrives after destroy; the wait below passes only once MultiPlayer
                // stops despite it.
                out.write(new byte[1024]);
                StandIn.waitUntil(() -> !StandIn.running(MultiPlayer.class));
            }
        }
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void aPlaylistWithoutStreamsPlaysNothing() throws Exception {
        // The playlist declares zero entries and has no FileN lines, so PlsParser returns an empty
        // list.
        StandIn.data(folder.getRoot().toPath(), "empty.pls", "[playlist]\nNumberOfEntries=0\n");
        try (StandInServer server = StandIn.start(folder.getRoot().toPath())) {
            ServiceController<BackgroundPlay> service = play("http://localhost:8000/empty.pls", "Empty", "mp3");

            // Waits until the service is marked running and StandIn.running no longer reports
            // BackgroundPlay.
            StandIn.waitUntil(() -> BackgroundPlay.isRunning && !StandIn.running(BackgroundPlay.class));
            // The newest player never got a data source.
            assertNull(shadowOf(players.get(players.size() - 1)).getDataSource());
            assertFalse(BackgroundPlay.isPlaying());
            service.destroy();
        }
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void playlistParserReadsEachFormat() throws Exception {
        // One file per format. Title1, NumberOfEntries, the # lines, the blank line, the <title>
        // and the heading line "Station streams" must all be dropped, leaving the same two URLs
        // each time.
        StandIn.data(folder.getRoot().toPath(),
                "a.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://s/1\nTitle1=One\nFile2=http://s/2\n",
                "a.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://s/1\n\nhttp://s/2\n",
                "a.m3u8", "#EXTM3U\nhttp://s/1\n",
                "a.xspf", "<playlist><trackList><track><location>http://s/1</location></track>\n"
                        + "<track><title>Two</title><location>http://s/2</location></track></trackList></playlist>",
                "a.txt", "Station streams\nhttp://s/1\nhttp://s/2\n");
        try (StandInServer server = StandIn.start(folder.getRoot().toPath())) {
            List<String> both = Arrays.asList("http://s/1", "http://s/2");
            assertEquals(both, new PlsParser("http://localhost:8000/a.pls").getUrls());
            assertEquals(both, new PlsParser("http://localhost:8000/a.m3u").getUrls());
            // The .m3u8 URL also contains .m3u, so it goes through the .m3u branch and keeps its
            // single URL.
            assertEquals(Arrays.asList("http://s/1"), new PlsParser("http://localhost:8000/a.m3u8").getUrls());
            assertEquals(both, new PlsParser("http://localhost:8000/a.xspf").getUrls());
            assertEquals(both, new PlsParser("http://localhost:8000/a.txt").getUrls());
            // A file the server doesn't have still gives an empty list rather than an exception.
            assertTrue(new PlsParser("http://localhost:8000/missing.pls").getUrls().isEmpty());
        }
    }
}
