/*
 * Stand-in for the native AAC decoder library's MultiPlayer, which no registry here serves. It
 * opens the stream and reads it for real on its own thread, and reports to the callback how many
 * milliseconds are buffered, counted from the bytes received at the bitrate that the server
 * announces (icy-br). It decodes nothing and makes no sound: the audio device is not rebuilt.
 */
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultiPlayer {
    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private volatile boolean stopped;

    /**
     * decodeBufferCapacityMs is ignored here.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    public void playAsync(final String url) {
        stopped = false;
        new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }).start();
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Playing starts once the buffer has filled; from then on the played time follows the clock, and
     * reading waits while the buffer is full, as it would behind a real audio device.
     */
    private void play(String url) {
        int playedMs = 0;
        try {
            // playerMetadata and playerAudioTrackCreated are never called here, unlike the
            // library, which reports ICY metadata and its AudioTrack through them.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                int bitrateKbps = Integer.parseInt(connection.getHeaderField("icy-br").trim());
                callback.playerStarted();
                byte[] chunk = new byte[4096];
                long receivedBits = 0;
                long playStart = 0;
                boolean playing = false;
                int read;
                while (!stopped && (read = in.read(chunk)) != -1) {
                    receivedBits += read * 8L;
                    int receivedMs = (int) (receivedBits / bitrateKbps);
                    if (playing) {
                        playedMs = (int) Math.min(System.currentTimeMillis() - playStart, receivedMs);
                    } else if (receivedMs >= audioBufferCapacityMs) {
                        playing = true;
                        playStart = System.currentTimeMillis();
                    }
                    int bufferedMs = receivedMs - playedMs;
                    callback.playerPCMFeedBuffer(playing, Math.min(bufferedMs, audioBufferCapacityMs), audioBufferCapacityMs);
                    if (bufferedMs > audioBufferCapacityMs) {
                        Thread.sleep(bufferedMs - audioBufferCapacityMs);
                    }
                }
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            callback.playerException(e);
            return;
        }
        callback.playerStopped(playedMs);
    }
}
