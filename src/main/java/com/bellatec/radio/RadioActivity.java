/*
 * Plays one station's stream through the BackgroundPlay service and shows the current track.
 * onCreate reads the station extras, registers a call-state listener, starts playback unless
 * opened from the notification, and schedules a timer that posts to the main thread every 10
 * seconds to launch MetadataParseTask. That task refreshes the shared IcyStreamMeta and shows
 * artist and title. It then chains ParseJson to look up a picture URL, which chains
 * DownloadImageTask to show it. The isPlaying flag and the timer with its timerSet guard are
 * shared by the button, the lifecycle callbacks and the phone listener, which stops playback and
 * polling for a call and restarts both afterwards.
 */
package com.bellatec.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.fastcast4u.radio.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView isPlayingView, artistPlayingView, titlePlayingView;
    private ImageView playPauseBtn, artistImage;

    private String streamLink, streamName, streamImage, streamCodec, intentSource;
    /**
     * Guards metaUpdaterSet so at most one timer is scheduled; onStop and the call listener cancel
     * the timer and reset this to false so a fresh one can be scheduled.
     */
    private Boolean timerSet;

    /**
     * Stays null if streamLink is not a valid URL; it is given to streamMeta and passed to each
     * MetadataParseTask.
     */
    private URL radioStreamUrl;
    private Timer timer;
    private IcyStreamMeta streamMeta;

    private String artistPictureUrlString;
    /**
     * Written by MetadataParseTask on the main thread and read by the next ParseJson to build its
     * query, so each picture lookup uses the latest metadata.
     */
    private String artist;
    /**
     * Whether this screen last asked the service to play; playPauseMethod flips it and the call
     * listener sets it directly, so every start and stop path must keep it in step.
     */
    private Boolean isPlaying;
    /**
     * Category key passed through to the service and back to RadioStationListActivity so returning
     * lands on the same list.
     */
    private String destination;
    private PhoneCallListener phoneCallListener;

    /**
     * Both callbacks are empty, so binding gives this screen no handle on the service; the same
     * object is passed to every bindService and unbindService call here.
     */
    private ServiceConnection serviceConnection =  new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service)
        {   }

        public void onServiceDisconnected(ComponentName name)
        {   }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);

        // intentSource picks the branch below: "notification" means the service is taken to be
        // playing already, while any other value, such as the "stationlist" sent by the list
        // screen, starts playback here.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            streamLink = extras.getString("stationStreamLink");
            streamName = extras.getString("stationStreamName");
            streamImage = extras.getString("stationStreamImage");
            streamCodec = extras.getString("stationStreamCodec");
            intentSource = extras.getString("intentSource");
            destination = extras.getString("destination");
        }
        this.setTitle(streamName);

        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // Registered before the views exist; the listener discards its first callback, so
        // registration itself never toggles playback.
        phoneCallListener = new PhoneCallListener();
        telephony.listen(phoneCallListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        initializeUIElements();
        isPlaying = false;

        if(intentSource.equals("notification")) {
            playPauseBtn.setImageResource(R.drawable.pausebtn);
            artistPlayingView.setVisibility(View.VISIBLE);
            titlePlayingView.setVisibility(View.VISIBLE);
            artistImage.setVisibility(View.VISIBLE);
            isPlaying = true;

            // When opened from the notification the service is assumed to be running already, so
            // this binds only (flag 0) and does not start it, and the screen stays playing.
            Intent startBackgroundIntent = new Intent(this, BackgroundPlay.class);
            startBackgroundIntent.putExtra("stationStreamLink", streamLink);
            startBackgroundIntent.putExtra("stationStreamName", streamName);
            startBackgroundIntent.putExtra("stationStreamImage", streamImage);
            startBackgroundIntent.putExtra("stationStreamCodec", streamCodec);
            startBackgroundIntent.putExtra("destination", destination);

            bindService(startBackgroundIntent, serviceConnection, 0);
        }

        // A malformed link raises MalformedURLException, an IOException, which is logged and
        // leaves radioStreamUrl null.
        try {
            radioStreamUrl = new URL(streamLink);
        } catch (IOException e) {
            Log.d("Wrong radioStreamUrl", streamLink);
        }

        // One instance serves the whole screen; every MetadataParseTask refreshes it in place and
        // reads title and artist from it.
        streamMeta = new IcyStreamMeta();
        streamMeta.setStreamUrl(radioStreamUrl);

        timerSet = false;
        // With isPlaying false this starts playback. After the notification branch it is already
        // playing, so nothing is toggled.
        if (!isPlaying) {
            playPauseMethod();
        }

        // Called after playback starts, so the first metadata poll runs right away.
        metaUpdaterSet();
    }

    /**
     * The Handler is bound to the calling thread's looper because TimerTask runs on the timer's
     * own thread and views may only be touched from the main one. Each tick first calls
     * playPauseMethod when BackgroundPlay.isRunning is false while BackgroundPlay.isPlaying() is
     * true, then starts a new MetadataParseTask, since an AsyncTask instance can execute only
     * once.
     */
    private void metaUpdaterSet() {
        if (!timerSet) {
            timerSet = true;
            final Handler handler = new Handler();
            timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                if(!BackgroundPlay.isRunning && BackgroundPlay.isPlaying()) {
                                    playPauseMethod();
                                }

                                MetadataParseTask metaTask = new MetadataParseTask();
                                metaTask.execute(radioStreamUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            // Delay 0 and period 10000 ms: the first poll runs at once, then every 10 seconds
            // until the timer is cancelled.
            timer.schedule(doAsynchronousTask, 0, 10000);
        }
    }
    /**
     * When the set_random_background string is "yes", nextInt(4) yields 0 to 3, each mapped to one
     * background, e.g. 2 picks backplayer3. All track views start hidden and the button shows the
     * play icon until playback or metadata changes them.
     */
    private void initializeUIElements() {
        if(getResources().getString(R.string.set_random_background).equals("yes")) {
            View v = findViewById(R.id.radioRootLayout);
            Random rnd = new Random();
            int r = rnd.nextInt(4);
            switch (r) {
                case 0:
                    v.setBackgroundResource(R.drawable.backplayer1);
                    break;
                case 1:
                    v.setBackgroundResource(R.drawable.backplayer2);
                    break;
                case 2:
                    v.setBackgroundResource(R.drawable.backplayer3);
                    break;
                case 3:
                    v.setBackgroundResource(R.drawable.backplayer5);
                    break;
            }

        }
        isPlayingView = (TextView) findViewById(R.id.isPlayingView);
        isPlayingView.setVisibility(View.INVISIBLE);
        artistPlayingView = (TextView) findViewById(R.id.artistView);
        titlePlayingView = (TextView) findViewById(R.id.titleView);
        artistPlayingView.setVisibility(View.INVISIBLE);
        titlePlayingView.setVisibility(View.INVISIBLE);
        playPauseBtn = (ImageView) findViewById(R.id.playPauseView);
        playPauseBtn.setImageResource(R.drawable.playbtn);
        playPauseBtn.setOnClickListener(this);
        artistImage = (ImageView) findViewById(R.id.artistPictureView);
        artistImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == playPauseBtn) {
            playPauseMethod();
        }
    }

    /**
     * The flag flips only after playerStop or playerPlay returns, so an IllegalStateException from
     * either leaves isPlaying unchanged.
     */
    private void playPauseMethod() {
        try {
            if (isPlaying) {
                playerStop();
                // set isPlaying
                isPlaying = false;
            } else {
                playerPlay();
                // set isPlaying
                isPlaying = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * startService keeps the service running on its own, then bindService with flag 0 attaches
     * without creating it. The caller sets isPlaying; track views stay hidden until the next
     * metadata poll shows them.
     */
    private void playerPlay() {
        Intent startBackgroundIntent = new Intent(this, BackgroundPlay.class);
        startBackgroundIntent.putExtra("stationStreamLink", streamLink);
        startBackgroundIntent.putExtra("stationStreamName", streamName);
        startBackgroundIntent.putExtra("stationStreamImage", streamImage);
        startBackgroundIntent.putExtra("stationStreamCodec", streamCodec);
        startBackgroundIntent.putExtra("destination", destination);

        startService(startBackgroundIntent);
        bindService(startBackgroundIntent, serviceConnection, 0);

        playPauseBtn.setImageResource(R.drawable.pausebtn);
    }

    /**
     * Stops the service, releases the binding and hides the track views; the metadata timer keeps
     * running unless the caller cancels it, as the call listener does.
     */
    private void playerStop() {
        Intent stopIntent = new Intent(this, BackgroundPlay.class);
        stopService(stopIntent);
        unbindService(serviceConnection);

        isPlayingView.clearAnimation();
        artistPlayingView.setVisibility(View.INVISIBLE);
        titlePlayingView.setVisibility(View.INVISIBLE);
        artistImage.setVisibility(View.INVISIBLE);

        playPauseBtn.setImageResource(R.drawable.playbtn);
    }

    /**
     * A cancelled Timer cannot schedule again, so timerSet is reset to let onRestart build a new
     * one; no polling runs while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        timer.purge();
        timerSet = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        metaUpdaterSet();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen no longer pauses or resumes playback for calls.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallListener,
                PhoneStateListener.LISTEN_NONE);
        // unbindService throws when this screen holds no binding, for instance after playerStop
        // already unbound, so the exception is caught and logged.
        try {
            unbindService(serviceConnection);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always stops the service. When opened from the notification it also opens the
        // station list for the same destination and finishes this screen.
        super.onBackPressed();
        Intent stopIntent = new Intent(this, BackgroundPlay.class);
        stopService(stopIntent);

        if (intentSource.equals("notification")) {
            Intent goToStationListFromNotificationIntent = new Intent(this, RadioStationListActivity.class);
            goToStationListFromNotificationIntent.putExtra("destination", destination);
            startActivity(goToStationListFromNotificationIntent);
            this.finish();
        }
    }

    /**
     * Escapes the artist for the query, e.g. "Los Van Van" becomes "Los%20Van%20Van" and "&"
     * becomes "%26".
     */
    private String artistStringFormatter(String artist) {
        return Uri.encode(artist);
    }

    /**
     * Fetches artist info JSON for the current artist field on a background thread; any failure
     * leaves resultJson as the empty string, which onPostExecute cannot parse.
     */
    private class ParseJson extends AsyncTask<Void, Void, String> {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";

        protected String doInBackground(Void... params) {

            try {
                // The artist is percent-encoded and the API key comes from a string resource;
                // format=json requests a JSON body.
                URL url = new URL("http://ws.audioscrobbler.com/2.0/?method=artist.getinfo"
                        + "&artist=" + artistStringFormatter(artist)
                        + "&limit=1"
                        + "&api_key=" + getResources().getString(R.string.lastfm_api_key)
                        + "&format=json");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // Lines are joined without separators, which leaves the parsed JSON unchanged.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                resultJson = buffer.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            return resultJson;
        }

        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
            Log.d("JSONstring", strJson);
            JSONObject dataJsonObj = null;
            // Reset before parsing so a failed lookup yields null rather than the previous
            // artist's URL.
            artistPictureUrlString = null;

            try {
                dataJsonObj = new JSONObject(strJson);

                // The response is parsed only when it holds an "artist" key. Index 3 of the image
                // array is taken, so fewer than four images throws a JSONException and no picture
                // URL is set.
                if (strJson.contains("\"artist\":")) {
                    String picUrl = dataJsonObj.getJSONObject("artist").getJSONArray("image").getJSONObject(3).getString("#text");
                    Log.d("JSONIMAGEurl", picUrl);
                    artistPictureUrlString = picUrl;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs even when parsing failed; a null URL clears the picture, so the previous
            // artist's picture is not shown for this one.
            new DownloadImageTask(artistImage)
                    .execute(artistPictureUrlString);
        }
    }


    /**
     * Refreshes the shared streamMeta in the background and updates the track views on the main
     * thread. The URL argument is not read; streamMeta already holds radioStreamUrl.
     */
    protected class MetadataParseTask extends AsyncTask<URL, Void, IcyStreamMeta> {
        @Override
        protected IcyStreamMeta doInBackground(URL... params) {
            try {
                // An IOException is logged, and onPostExecute still runs and reads whatever
                // streamMeta holds.
                streamMeta.refreshMeta();
            }catch(IOException e)  {
                Log.e(MetadataParseTask.class.toString(), e.getMessage());
            }

            return streamMeta;
        }

        @Override
        protected void onPostExecute(IcyStreamMeta result) {
            try {
                String title = streamMeta.getTitle();
                artist = streamMeta.getArtist();

                Log.e("Retrieved title", title);
                Log.e("Retrieved artist", artist);

                // Both parts must be non-empty: artist "Adele" with title "" counts as missing, so
                // the track views and picture are hidden and the fallback text is set.
                if(artist.length() > 0 && title.length() > 0) {
                    artistPlayingView.setText(artist);
                    titlePlayingView.setText(title);
                    artistPlayingView.setVisibility(View.VISIBLE);
                    titlePlayingView.setVisibility(View.VISIBLE);
                    artistImage.setVisibility(View.VISIBLE);
                } else {
                    isPlayingView.setText("Can't load track data");
                    artistPlayingView.setVisibility(View.INVISIBLE);
                    titlePlayingView.setVisibility(View.INVISIBLE);
                    artistImage.setVisibility(View.INVISIBLE);
                }
            }catch(IOException e)  {
                Log.e(MetadataParseTask.class.toString(), e.getMessage());
            }
            // Started whether or not metadata was found, so the picture lookup runs on every poll.
            ParseJson parseJson = new ParseJson();
            parseJson.execute();
        }
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads and decodes one image off the main thread and sets it on the given view. A null or
     * empty URL, a failed download or an undecodable body all give a null bitmap, which clears the
     * view.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                if(urldisplay!=null && !urldisplay.isEmpty()) {
                    InputStream in = new URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Pauses playback for a ringing or answered call and resumes it when the line is idle again,
     * but only if a call was what stopped it.
     */
    class PhoneCallListener extends PhoneStateListener {

        /**
         * Set when a call stopped playback and cleared on resume; e.g. if the user had paused,
         * isPlaying is false, RINGING does nothing, start stays false, and IDLE does not resume.
         */
        private boolean start = false;
        /**
         * The first callback after registration is discarded, so the state reported at listen time
         * never stops or resumes playback.
         */
        private boolean not_running_when_start = true;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(not_running_when_start)
            {
                not_running_when_start = false;
                return;
            }
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Resumes through playerPlay and sets isPlaying directly, then restarts the
                // polling that RINGING or OFFHOOK cancelled. Exceptions in every case are caught
                // and dropped.
                case TelephonyManager.CALL_STATE_IDLE:
                    try
                    {
                        if (start)
                        {
                            playerPlay();
                            start = false;
                            isPlaying = true;
                            metaUpdaterSet();
                            Log.d("Continue", "Playing" );
                        }
                    }
                    catch(Exception e)
                    {
                        e.getMessage();
                    }
                    break;


                // An answered call goes RINGING then OFFHOOK; the first stops playback and clears
                // isPlaying, so the second finds nothing to stop and start stays true.
                case TelephonyManager.CALL_STATE_RINGING:
                    try
                    {
                        if(isPlaying) {
                            playerStop();
                            isPlaying = false;
                            timer.cancel();
                            timer.purge();
                            timerSet = false;
                            start = true;
                            Log.d("Stopped playing", "Ringing" );
                        }
                    }
                    catch(Exception e)
                    {
                        e.getMessage();
                    }
                    break;


                // Outgoing calls reach OFFHOOK without ringing; the steps match RINGING.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try
                    {
                        if (isPlaying)
                        {
                            playerStop();
                            isPlaying = false;
                            timer.cancel();
                            timer.purge();
                            timerSet = false;
                            start = true;
                            Log.d("Stopped playing", "OFFHOOK" );
                        }
                    }
                    catch(Exception e)
                    {
                        e.getMessage();
                    }
                    break;
            }
        }
    }
}
