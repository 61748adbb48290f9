/*
 * Tests the station list screen: it fetches the list for its destination, shows it through the
 * adapter, starts RadioActivity for a tapped station, and shows a toast when the list can't be
 * had. open() builds the screen for destination house. The last test calls StationListXmlParser
 * directly on an in-memory document.
 */
package com.bellatec.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.fastcast4u.radio.R;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RadioStationListActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RadioStationListActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioStationListActivity.class)
                .putExtra("destination", "house");
        // setup runs the lifecycle through resume. The list is loaded in the background, so tests
        // wait for the adapter or the toast.
        return Robolectric.buildActivity(RadioStationListActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheServedStationsAndOpensTheTappedOne() throws Exception {
        try (StandInServer server = StandIn.start(StandIn.SHIPPED_DATA)) {
            RadioStationListActivity activity = open();
            ListView list = activity.findViewById(R.id.stationListView);
            // The adapter is set only once the list has been read.
            StandIn.waitUntil(() -> list.getAdapter() != null);

            assertEquals(2, list.getAdapter().getCount());
            // getView shows each item by its title, in served order.
            assertEquals("House Classics", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
            assertEquals("Deep House AAC", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

            // Position 1 is the second station; the started intent carries its link, name, image
            // and codec, plus where it came from and the destination.
            list.performItemClick(null, 1, 1);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(RadioActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("http://localhost:8000/stream/deep-house", started.getStringExtra("stationStreamLink"));
            assertEquals("Deep House AAC", started.getStringExtra("stationStreamName"));
            assertEquals("http://localhost:8000/station.png", started.getStringExtra("stationStreamImage"));
            assertEquals("aac", started.getStringExtra("stationStreamCodec"));
            assertEquals("stationlist", started.getStringExtra("intentSource"));
            assertEquals("house", started.getStringExtra("destination"));
        }
    }

    @Test
    public void aMissingOrBadListShowsTheConnectionToast() throws Exception {
        // No server runs, so fetching fails.
        open();
        StandIn.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Internet connection found", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With destination house the screen reads house.xml. Content that isn't a station list
        // gives the same toast and leaves the adapter unset.
        try (StandInServer server = StandIn.start(StandIn.data(folder.getRoot().toPath(), "house.xml", "not a station list"))) {
            RadioStationListActivity activity = open();
            StandIn.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("No Internet connection found", ShadowToast.getTextOfLatestToast());
            assertNull(((ListView) activity.findViewById(R.id.stationListView)).getAdapter());
        }
    }

    @Test
    public void backOpensTheStartScreen() {
        RadioStationListActivity activity = open();

        // Back returns to the start screen with the destination kept, and finishes this one.
        activity.onBackPressed();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("house", started.getStringExtra("destination"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parserSkipsUnknownElementsAndLeavesMissingChildrenNull() throws Exception {
        // The header's <title> sits outside any <item>, so skip drops it, and <genre> inside the
        // first item is skipped whole. The second item lacks image and codec.
        String xml = "<stations><header><title>not a station</title></header>"
                + "<item><title>One</title><genre><name>house</name></genre><link>http://a/1.pls</link>"
                + "<image>http://a/1.png</image><codec>mp3</codec></item>"
                + "<item><title>Two</title><link>http://a/2</link></item></stations>";

        // parse needs no Android context, only a stream, here the UTF-8 bytes of the document.
        List<StationListXmlParser.Item> items = new StationListXmlParser().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, items.size());
        assertEquals("One", items.get(0).title);
        assertEquals("http://a/1.pls", items.get(0).link);
        assertEquals("http://a/1.png", items.get(0).image);
        assertEquals("mp3", items.get(0).codec);
        assertEquals("Two", items.get(1).title);
        assertEquals("http://a/2", items.get(1).link);
        assertNull(items.get(1).image);
        assertNull(items.get(1).codec);
    }
}
