package com.bellatec.radio;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IcyStreamMetaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IcyStreamMeta meta() throws Exception {
        IcyStreamMeta meta = new IcyStreamMeta();
        meta.setStreamUrl(new URL("http://localhost:8000/stream/house"));
        return meta;
    }

    @Test
    public void readsTheTitleFromSevenHtmlWhereTheServerHasOne() throws Exception {
        StandIn.data(folder.getRoot().toPath(), "title.txt", "From - The Stream",
                "7.html", "<html><body>12,1,40,100,11,128,From - Seven Html</body></html>");
        try (StandInServer server = StandIn.start(folder.getRoot().toPath())) {
            assertEquals("From - Seven Html", meta().getStreamTitle());
        }
    }

    @Test
    public void readsTheTitleFromTheStreamOtherwise() throws Exception {
        StandIn.data(folder.getRoot().toPath(), "title.txt", "From - The Stream");
        try (StandInServer server = StandIn.start(folder.getRoot().toPath())) {
            assertEquals("From - The Stream", meta().getStreamTitle());
        }
    }

    @Test
    public void splitsArtistAndTitleAndKeepsAWholeTitle() throws Exception {
        StandIn.data(folder.getRoot().toPath(), "title.txt", "Artist A - Song B");
        try (StandInServer server = StandIn.start(folder.getRoot().toPath())) {
            IcyStreamMeta meta = meta();
            assertEquals("Artist A", meta.getArtist());
            assertEquals("Song B", meta.getTitle());

            StandIn.data(folder.getRoot().toPath(), "title.txt", "Jingle");
            meta.refreshMeta();
            assertEquals("Jingle", meta.getArtist());
            assertEquals("Jingle", meta.getTitle());
        }
    }
}
