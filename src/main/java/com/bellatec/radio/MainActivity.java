/*
 * Home screen of the app. The house button opens the station list with destination "house" and
 * finishes this screen. Four image links open SocialsActivity with destination "facebook",
 * "twitter", "youtube" or "homepage". onCreate installs a process-wide uncaught-exception handler
 * that prints the trace and kills the process. Back asks for confirmation before closing.
 */
package com.bellatec.radio;

import android.content.DialogInterface;
import android.content.Intent;
import android.fastcast4u.radio.R;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class MainActivity extends AppCompatActivity
{
	private Button houseRadioButton;
	private Button clubRadioButton;
	private Button danceRadioButton;
	private ImageView facebookButton;
	private ImageView twitterButton;
	private ImageView youtubeButton;
	private ImageView homepageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This is the default for every thread without its own handler, including the service's
		// background threads, and it is set again on each onCreate.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler());
		setContentView(R.layout.activity_main);

		houseRadioButton = (Button)findViewById(R.id.buttonHouse);

		facebookButton = (ImageView) findViewById(R.id.fbLink);
		twitterButton = (ImageView) findViewById(R.id.twitterLink);
		youtubeButton = (ImageView) findViewById(R.id.youtubeLink);
		homepageButton = (ImageView) findViewById(R.id.aboutLink);


		houseRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(makeIntent("house", RadioStationListActivity.class));
				// Finishing keeps this screen from staying behind the station list.
				finish();
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(makeIntent("facebook", SocialsActivity.class));
			}
		});

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(makeIntent("twitter", SocialsActivity.class));
			}
		});

		youtubeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(makeIntent("youtube", SocialsActivity.class));
			}
		});

		homepageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(makeIntent("homepage", SocialsActivity.class));
			}
		});
	}

	/**
	 * The "destination" extra tells the target screen which section or link to show.
	 */
	private Intent makeIntent(String destination, Class clas)
	{
		Intent intent = new Intent(MainActivity.this, clas);
		intent.putExtra("destination", destination);
		return intent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true without inflating anything leaves the menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public class MyExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			e.printStackTrace();

			android.os.Process.killProcess(android.os.Process.myPid()); //Stop app
			// Reached only if the kill has not yet ended the process.
			System.exit(1);
		}
	}

	@Override
	public void onBackPressed() {

		// super is not called, so only "Yes" finishes the activity. "No" has a null listener and
		// only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("")
				.setMessage("Are you sure you want to exit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}
}
