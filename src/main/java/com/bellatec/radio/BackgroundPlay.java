/*
 * Plays one internet radio station in a foreground service, using MultiPlayer for the "aac" codec
 * and MediaPlayer for any other codec. Binding does the setup: it reads the station extras, posts
 * the notification, builds both players, takes a Wi-Fi lock and, if nothing is playing yet, calls
 * play() on a new thread. For MediaPlayer, play() first prepares asynchronously, and onPrepared
 * calls play() again to start. Playlist links are resolved to their first URL on a worker thread.
 * The static flag, player and codec let isPlaying() answer without an instance, and the player
 * callbacks and listeners keep that flag current.
 */
package com.bellatec.radio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.fastcast4u.radio.R;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings("deprecation")
public class BackgroundPlay extends Service implements  MediaPlayer.OnErrorListener,
														MediaPlayer.OnCompletionListener,
														MediaPlayer.OnPreparedListener,
														MediaPlayer.OnInfoListener
{
	private WifiManager.WifiLock wifiLock;
	private PlsParser parser;
	private String streamLink;
	/**
	 * Static so that isPlaying() can read it. For aac it is the only playing signal, and it is set
	 * from the MultiPlayer callback.
	 */
	private static Boolean isRadioPlaying = false;
	private static MediaPlayer mediaPlayer;
	/**
	 * Any value other than "aac" goes through MediaPlayer. Each bind overwrites it from the
	 * extras.
	 */
	private static String streamCodec = "mp3";
	private String streamName;
	private String streamImage;
	private final int NOTIFICATION_ID = 4731;
	private final int REQUEST_CODE = 1321;
	private static final String TYPE_AAC = "aac";
	private static final int AAC_BUFFER_CAPACITY_MS = 2500;
	private static final int AAC_DECODER_CAPACITY_MS = 700;

	/**
	 * Set to true only after play() returns on the background thread. Cleared in onDestroy.
	 */
	public static boolean isRunning = false;
	private Thread backgroundThread;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	private String destination;
	private MultiPlayer multiPlayer;
	/**
	 * Decides whether play() starts MediaPlayer or prepares it first. onPrepared sets it and
	 * onCompletion clears it.
	 */
	private boolean isPrepared = false;

	/**
	 * Created on the thread that builds the service, so posted runnables run there and not on the
	 * decoder's thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Players are halted before the thread is interrupted and the lock is released.
		stop();

		if (backgroundThread != null) {
			Thread copy = backgroundThread;
			backgroundThread = null;
			copy.interrupt();
		}

		wifiLock.release();
		isRunning = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the system kills the service after a start, it restarts it and redelivers the last
		// intent. Playback itself begins in onBind.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Read before startForeground and prepare, because both use these fields.
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			streamLink = extras.getString("stationStreamLink");
			streamName = extras.getString("stationStreamName");
			streamImage = extras.getString("stationStreamImage");
			streamCodec = extras.getString("stationStreamCodec");
			destination = extras.getString("destination");
		}

		startForeground(NOTIFICATION_ID, getCompatNotification());

		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnInfoListener(this);

			// The buffer capacities are given in milliseconds: 2500 for audio and 700 for the
			// decoder.
			multiPlayer = new MultiPlayer(multiPlayerCallback, AAC_BUFFER_CAPACITY_MS, AAC_DECODER_CAPACITY_MS);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		WifiManager wifiManager =  (WifiManager)getSystemService(Context.WIFI_SERVICE);

		// A full lock keeps Wi-Fi up while the screen is off. onDestroy releases it.
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mPlayerLock");
		wifiLock.acquire();

			// A thread left from an earlier bind is interrupted and dropped before a new one is
			// created.
			if (backgroundThread != null) {
				Thread copy = backgroundThread;
				backgroundThread = null;
				copy.interrupt();
			}
			backgroundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					play();
					isRunning = true;
				}
			});
			// When something is already playing, no thread starts and isRunning is not set here.
			if (!isPlaying())
			{
				backgroundThread.start();
			}

			Runnable periodicUpdate = new Runnable() {

				@Override
				public void run() {

					if(isRunning && !isPlaying())
					{
					}
				}
			};

		// Binding starts playback, but clients receive no interface.
		return null;
	}

	@SuppressLint("NewApi")
	private boolean checkConnection(String address) {
		boolean result;
		try {
			URL url = new URL(address);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(5000);
			con.addRequestProperty("User-Agent", "Mozilla/5.0");
			con.setInstanceFollowRedirects(true);
			// This static call changes the default for every later HttpURLConnection in the
			// process.
			HttpURLConnection.setFollowRedirects(true);
			int status = con.getResponseCode();
			result = status > 0;
		} catch (Exception exc) {
			result = false;
			Log.w("WARN", "Check connection: " + exc.getMessage());
		}
		return result;
	}

	public void play()
	{
		// aac always goes through prepare(), so each call opens a new playAsync connection.
		if(streamCodec.equals(TYPE_AAC))
		{
			prepare();
		}
		else
		{
			// The first call prepares. The second call, made from onPrepared, starts playback.
			if(isPrepared)
			{
				isRadioPlaying = true;
				mediaPlayer.start();
			}
			else
			{
				prepare();
			}
		}
	}

	public void stop()
	{
		if(streamCodec.equals(TYPE_AAC))
		{
			isRadioPlaying = false;
			// Stopped while still buffering too, when isRadioPlaying is not yet set.
			multiPlayer.stop();
		}
		else
		{
			// Cleared here too, so a later aac station is not taken for already playing.
			isRadioPlaying = false;
			mediaPlayer.stop();
			// reset returns the player to idle, so the next prepare can call setDataSource again.
			mediaPlayer.reset();
		}
	}

	public void prepare()
	{
		// Playlist fetching and player setup run off the caller's thread.
		Thread thrd = new Thread(new Runnable()
		{
			public void run()
			{
				// The match is on a substring anywhere in the lowercased link. For example,
				// ".../live.m3u8" also contains ".m3u", and either match sends it to PlsParser.
				if(streamLink.toLowerCase().contains(".pls") || 	streamLink.toLowerCase().contains(".m3u") ||
						streamLink.toLowerCase().contains(".m3u8") || streamLink.toLowerCase().contains(".xspf") ||
						streamLink.toLowerCase().contains(".txt"))
				{
					parser = new PlsParser(streamLink);

					ArrayList<String> streamUrls = parser.getUrls();

					// A playlist that yields no URLs stops playback, and the playlist link is
					// never handed to a player.
					if (streamUrls == null || streamUrls.size() == 0)
					{
						stop();
						return;
					}


					// Only the first URL is used. It overwrites streamLink, so a later prepare
					// goes straight to the player.
					streamLink = streamUrls.get(0);
				}

				try
				{
					if(streamCodec.equals(TYPE_AAC))
					{
						multiPlayer.playAsync(streamLink);
					}
					else
					{
						mediaPlayer.setDataSource(streamLink);
						// Returns at once. onPrepared or onError follows later.
						mediaPlayer.prepareAsync();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A failure to set the source or start the decoder stops playback.
					stop();
				}
			}
		});
		thrd.start();
	}

	// Wath done when MediaPlayer is ready to play the streaming
	public void onPrepared(MediaPlayer mp)
	{
		// Set before play() so that play() takes the start branch.
		isPrepared = true;
		play();
	}

	// Handle errors
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false at the end makes MediaPlayer call onCompletion as well, which resets the
		// player again and clears isPrepared.
		isRadioPlaying = false;
		stop();

		// Only these three codes are logged. Other codes pass silently.
		switch(what){
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:{
				Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra);
				break;
			}
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:{
				Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra);
				break;
			}
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:{
				Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
				break;
			}
		}
		return false;
	}

	public void onCompletion(MediaPlayer mediaPlayer)
	{
		isRadioPlaying = false;
		// The parameter hides the field, but it is the same player because the listener is
		// registered only on that one.
		mediaPlayer.stop();
		mediaPlayer.reset();
		isPrepared = false;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// isPlaying() reads this flag only for aac, so for MediaPlayer these buffering changes do
		// not affect it.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			isRadioPlaying = false;

		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			isRadioPlaying = true;
		}
		return false;
	}

	public static boolean isPlaying() {
		// No player before the first bind: not playing.
		return streamCodec.equals(TYPE_AAC) ? isRadioPlaying : mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private Notification getCompatNotification() {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setSmallIcon(R.drawable.logotray)
				.setContentTitle(streamName)
				.setTicker("Music Playing")
				.setWhen(System.currentTimeMillis());

		// Tapping the notification reopens RadioActivity with the same station extras and
		// intentSource "notification".
		Intent homeActivityIntent = new Intent(getApplicationContext(), RadioActivity.class);

		homeActivityIntent.putExtra("stationStreamLink", streamLink);
		homeActivityIntent.putExtra("stationStreamName", streamName);
		homeActivityIntent.putExtra("stationStreamImage", streamImage);
		homeActivityIntent.putExtra("stationStreamCodec", streamCodec);
		homeActivityIntent.putExtra("intentSource", "notification");
		homeActivityIntent.putExtra("destination", destination);

		// Fixed request code: extras are not part of the match, so a PendingIntent that already
		// exists is updated with this station's extras.
		PendingIntent pIntent = PendingIntent.getActivity(this, REQUEST_CODE, homeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pIntent);

		return builder.build();
	}

	public final PlayerCallback multiPlayerCallback = new PlayerCallback()
	{
		@Override
		public void playerStarted()
		{ }

		@Override
		public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs)
		{
			// The division is integer math before the value becomes a float: 1249 * 100 / 2500
			// gives 49, not 49.96.
			float percent = audioBufferSizeMs * 100 / audioBufferCapacityMs;
			System.out.println("Buffer = " + percent + "% , " + audioBufferSizeMs + " / " + audioBufferCapacityMs);

			if(isPlaying)
			{
				isPrepared = true;
				// Less than 500 ms buffered counts as not playing. For example, 400 of 2500 sets
				// the flag to false.
				if(audioBufferSizeMs < 500)
				{
					isRadioPlaying = false;
				}
				else
				{
					isRadioPlaying = true;
				}
			}
			else
			{
				isRadioPlaying = false;
			}
		}

		@Override
		public void playerStopped(int perf)
		{
			// Posted to the handler, so the flag changes on the handler's thread after this
			// callback returns.
			handler.post( new Runnable() { public void run() { isRadioPlaying  = false; }});
		}

		@Override
		public void playerException(final Throwable t)
		{
			// A decoder error only clears the flag. No restart is attempted.
			handler.post( new Runnable() { public void run() { isRadioPlaying  = false; }});
		}

		@Override
		public void playerMetadata(final String key, final String value)
		{ }

		@Override
		public void playerAudioTrackCreated(AudioTrack audioTrack) { }
	};
}
