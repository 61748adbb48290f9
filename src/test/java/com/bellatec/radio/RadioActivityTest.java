/*
 * Drives RadioActivity through playback, track display, phone calls and back navigation. open()
 * builds a screen with fixed station extras and keeps its controller in screens for teardown.
 * nextService() reads the service intent a step produced and discards any others, so later reads
 * see only the next step's intents. Tests that show track data run StandIn's server over a folder
 * from data(), which makes a new subfolder per call so two servers in one test serve different
 * titles.
 */
package com.bellatec.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.fastcast4u.radio.R;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    /**
     * The stream link every screen opens, compared against the service intents.
     */
    private static final String STREAM = "http://localhost:8000/stream/house";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened in a test, destroyed in order after it.
     */
    private final List<ActivityController<RadioActivity>> screens = new ArrayList<ActivityController<RadioActivity>>();

    @After
    public void closeScreens() {
        for (ActivityController<RadioActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * intentSource decides how back behaves: stationlist or notification.
     */
    private RadioActivity open(String intentSource) {
        Intent intent = new Intent(app, RadioActivity.class)
                .putExtra("stationStreamLink", STREAM)
                .putExtra("stationStreamName", "House")
                .putExtra("stationStreamImage", "http://localhost:8000/station.png")
                .putExtra("stationStreamCodec", "mp3")
                .putExtra("intentSource", intentSource)
                .putExtra("destination", "house");
        screens.add(Robolectric.buildActivity(RadioActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** The first service intent started or bound since the last call (Robolectric records both); drops the rest. */
    private Intent nextService() {
        Intent first = shadowOf(app).getNextStartedService();
        // The empty body lets each call consume one recorded intent until none are left.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        return first;
    }

    private static int shownImage(RadioActivity activity) {
        // getCreatedFromResId tells which drawable resource the play/pause view shows, playbtn or
        // pausebtn.
        return shadowOf(((ImageView) activity.findViewById(R.id.playPauseView)).getDrawable()).getCreatedFromResId();
    }

    private static String text(RadioActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Path data(String name, String title) throws Exception {
        // folder.newFolder fails on a name used twice in one test, so each call needs its own
        // name.
        return StandIn.data(folder.newFolder(name).toPath(), "title.txt", title);
    }

    @Test
    public void playAndStop() {
        RadioActivity activity = open("stationlist");
        Intent started = nextService();
        assertEquals(BackgroundPlay.class.getName(), started.getComponent().getClassName());
        assertEquals(STREAM, started.getStringExtra("stationStreamLink"));
        assertEquals("House", started.getStringExtra("stationStreamName"));
        assertEquals("mp3", started.getStringExtra("stationStreamCodec"));
        assertEquals("house", started.getStringExtra("destination"));
        // Opening the screen both starts and binds the service, and the pause button means it is
        // playing.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(R.drawable.pausebtn, shownImage(activity));

        activity.findViewById(R.id.playPauseView).performClick();
        // A tap while playing stops the service and switches to the play button; the next tap
        // starts it again with the same stream.
        assertEquals(BackgroundPlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.playbtn, shownImage(activity));

        activity.findViewById(R.id.playPauseView).performClick();
        assertEquals(STREAM, nextService().getStringExtra("stationStreamLink"));
        assertEquals(R.drawable.pausebtn, shownImage(activity));
    }

    @Test
    public void showsTheTrackOrSaysThereIsNone() throws Exception {
        try (StandInServer server = StandIn.start(data("titled", "Artist A - Song B"))) {
            RadioActivity activity = open("stationlist");
            // Track data arrives asynchronously, and the " - " in the served title splits it into
            // the artist and title views.
            StandIn.waitUntil(() -> text(activity, R.id.titleView).equals("Song B"));
            assertEquals("Artist A", text(activity, R.id.artistView));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.artistView).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.titleView).getVisibility());
        }
        try (StandInServer server = StandIn.start(data("untitled", ""))) {
            RadioActivity activity = open("stationlist");
            // An empty title gives this message and hides both views while keeping their layout
            // space (INVISIBLE, not GONE).
            StandIn.waitUntil(() -> text(activity, R.id.isPlayingView).equals("Can't load track data"));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.artistView).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.titleView).getVisibility());
        }
    }

    @Test
    public void showsThePictureOfAKnownArtistOnly() throws Exception {
        try (StandInServer server = StandIn.start(StandIn.SHIPPED_DATA)) {
            RadioActivity activity = open("stationlist");
            ImageView picture = activity.findViewById(R.id.artistPictureView);
            // The picture counts as loaded once it is a BitmapDrawable holding a bitmap; the
            // artist in SHIPPED_DATA yields one 64 pixels wide.
            StandIn.waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
            assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
            assertEquals(View.VISIBLE, picture.getVisibility());
        }
        // Clears the logs from the first screen, so get(0) below is this screen's lookup.
        ShadowLog.reset();
        try (StandInServer server = StandIn.start(data("unknown", "Nobody Known - Song"))) {
            RadioActivity activity = open("stationlist");
            ImageView picture = activity.findViewById(R.id.artistPictureView);
            StandIn.waitUntil(() -> picture.getDrawable() != null);
            // For an unknown artist, a message is logged under JSONstring and the picture is a
            // drawable without a bitmap, while the artist name still shows.
            assertTrue(ShadowLog.getLogsForTag("JSONstring").get(0).msg.contains("could not be found"));
            assertEquals("Nobody Known", text(activity, R.id.artistView));
            assertNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        }
    }

    @Test
    public void callsStopPlaybackAndIdleResumesIt() {
        RadioActivity activity = open("stationlist");
        nextService();
        // Robolectric's shadow lets the test set the call state, which the screen follows.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing and off-hook each stop the service and show the play button; returning to idle
        // starts it again with the same stream.
        for (int call : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(telephony).setCallState(call);
            assertEquals(BackgroundPlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(R.drawable.playbtn, shownImage(activity));

            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertEquals(STREAM, nextService().getStringExtra("stationStreamLink"));
            assertEquals(R.drawable.pausebtn, shownImage(activity));
        }

        // A closed screen no longer follows calls.
        screens.remove(0).pause().stop().destroy();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void backStopsPlaybackAndFromTheNotificationOpensTheStationList() {
        RadioActivity fromList = open("stationlist");
        // Back from a screen opened by the list stops the service and finishes the screen.
        fromList.onBackPressed();
        assertEquals(BackgroundPlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(fromList.isFinishing());

        RadioActivity fromNotification = open("notification");
        assertEquals(R.drawable.pausebtn, shownImage(fromNotification));
        // Opening from the notification keeps playing: nothing was stopped.
        assertNull(shadowOf(app).getNextStoppedService());
        // The first screen has finished but isn't destroyed yet, so its binding counts alongside
        // the new one.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        fromNotification.onBackPressed();
        assertEquals(BackgroundPlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // From the notification, back also reopens the station list for the same destination,
        // since the screen wasn't reached through it.
        Intent started = shadowOf(fromNotification).getNextStartedActivity();
        assertEquals(RadioStationListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("house", started.getStringExtra("destination"));
        assertTrue(fromNotification.isFinishing());
    }
}
