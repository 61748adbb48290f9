/*
 * Checks how IcyStreamMeta finds the playing title: from a 7.html page where the server has one,
 * otherwise from the stream, split into artist and title. meta() points it at a stream path on
 * StandIn's server, whose folder holds the served files. stream() builds a URL that never touches
 * the network, so a test controls how the body ends and can count the closes.
 */
package com.bellatec.radio;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.atomic.AtomicInteger;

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

    /** A stream of the given text whose connection counts its closes; at its end it fails, or ends. */
    private static URL stream(String text, boolean fails, AtomicInteger closes) throws Exception {
        // URL(null, spec, handler) binds this handler to this one URL, so opening it returns the
        // connection below instead of an HTTP one.
        return new URL(null, "http://localhost:8000/stream/house", new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        return new InputStream() {
                            private int at;

                            public int read() throws IOException {
                                if (at < text.length()) {
                                    // Each char becomes one byte value; the texts used here are
                                    // ASCII.
                                    return text.charAt(at++);
                                }
                                // Fails only after the whole text has been read, so the reader
                                // sees the full header before the error.
                                if (fails) {
                                    throw new IOException("connection reset");
                                }
                                return -1;
                            }

                            public void close() {
                                closes.incrementAndGet();
                            }
                        };
                    }
                };
            }
        });
    }

    @Test
    public void closesTheStreamWithoutAMetadataOffsetOrWhenReadingFails() throws Exception {
        AtomicInteger closes = new AtomicInteger();
        // The server runs over an empty folder.
        try (StandInServer server = StandIn.start(folder.getRoot().toPath())) {
            IcyStreamMeta meta = new IcyStreamMeta();
            // This body carries no metadata offset and simply ends, and closes then counts 1.
            meta.setStreamUrl(stream("[playlist]\r\nNumberOfEntries=0\r\n\r\n", false, closes));
            assertEquals("", meta.getStreamTitle());
            assertEquals(1, closes.get());

            meta.setStreamUrl(stream("ICY 200 OK\r\n", true, closes));
            assertEquals("", meta.getStreamTitle());
            // The count is cumulative across both connections, so 2 means this second stream was
            // closed too.
            assertEquals(2, closes.get());
        }
    }

    @Test
    public void readsTheTitleFromSevenHtmlWhereTheServerHasOne() throws Exception {
        // Both files are served. The expected title is the text after the sixth comma of 7.html,
        // and it wins over title.txt.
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
            // There is no 7.html here, so the title comes from the stream.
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

            // Rewrites title.txt under the running server and refreshMeta reads it again. A title
            // without " - " gives the whole text as both artist and title.
            StandIn.data(folder.getRoot().toPath(), "title.txt", "Jingle");
            meta.refreshMeta();
            assertEquals("Jingle", meta.getArtist());
            assertEquals("Jingle", meta.getTitle());
        }
    }
}
