/*
 * Shows the stations for one category and opens the player for the chosen one. onCreate maps the
 * "destination" extra to a list URL and title, then FetchStationList downloads and parses the XML
 * off the main thread through loadXmlFromNetwork and downloadUrl. Any failure surfaces as a null
 * list and a toast. Tapping a row opens RadioActivity with that station's link, name, image and
 * codec, intentSource "stationlist" and the destination, which RadioActivity hands back when
 * returning here. Back goes to MainActivity with the destination.
 */
package com.bellatec.radio;

import android.content.Intent;
import android.fastcast4u.radio.R;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

// provides list of stations for chosen categorie
public class RadioStationListActivity extends AppCompatActivity {

    /**
     * Category key from the intent; it picks the list URL and is passed on to RadioActivity and
     * MainActivity.
     */
    private String destination;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            destination = extras.getString("destination");
        }

        // destination must be non-null, as switching on a null String throws NullPointerException.
        // Only "house" is mapped; any other key leaves url null, new URL(null) then fails inside
        // downloadUrl, and the screen shows the no-connection toast.
        switch (destination) {

            case "house":
                url = getResources().getString(R.string.house_station_url);
                this.setTitle(getResources().getString(R.string.title_activity_house));
           break;
        }

        FetchStationList task = new FetchStationList();
        task.execute(url);
    }

    // Downloads the station list XML and parses it into items.
    // Returns null if the download failed.
    private List<StationListXmlParser.Item> loadXmlFromNetwork(String urlString)
            throws XmlPullParserException, IOException {
        // Parser exceptions propagate to the caller after finally closes the stream;
        // FetchStationList turns them into a null list.
        InputStream stream = null;
        // Instantiate the parser
        StationListXmlParser stationListXmlParser = new StationListXmlParser();
        List<StationListXmlParser.Item> items = null;

        try {
            stream = downloadUrl(urlString);
            if(stream!=null) {
                items = stationListXmlParser.parse(stream);
            }
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return items;
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        // Timeouts are 30 s for reads and 45 s for connecting. Any failure, including a bad URL, a
        // timeout or an HTTP error status that makes getInputStream throw, is swallowed and
        // reported as null. The caller owns and closes the returned stream.
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(45000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            return conn.getInputStream();
        } catch (Exception e) {
            // catch errors and return null
        }
        return null;
    }

    //load stationlist
    private class FetchStationList extends AsyncTask<String, Void, List<StationListXmlParser.Item>> {

        @Override
        protected List<StationListXmlParser.Item> doInBackground(String... urls) {
            List<StationListXmlParser.Item> stList = null;
            try {
                // Only the first URL is used; any exception becomes a null result.
                stList = loadXmlFromNetwork(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return stList;
        }

        // onPostExecute displays the station list.
        protected void onPostExecute(final List<StationListXmlParser.Item> stList) {
            try {
                // A null list means the download or parsing failed. A non-null empty list is shown
                // as an empty ListView, not the toast.
                if (stList == null) {

                    Toast.makeText(getApplicationContext(), "No Internet connection found", Toast.LENGTH_LONG).show();

                } else {
                    ListView stationList = (ListView) findViewById(R.id.stationListView);
                    StationsListAdapter adapter = new StationsListAdapter(getApplicationContext(), stList);

                    stationList.setAdapter(adapter);
                    stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> a, View v,
                                                int i, long resid) {
                            // Position i indexes stList directly, the same list given to the
                            // adapter.
                            Intent intent = new Intent(RadioStationListActivity.this, RadioActivity.class);

                            //initial loading of radio stream data into RadioActivity
                            intent.putExtra("stationStreamLink", stList.get(i).link);
                            intent.putExtra("stationStreamName", stList.get(i).title);
                            intent.putExtra("stationStreamImage", stList.get(i).image);
                            intent.putExtra("stationStreamCodec", stList.get(i).codec);
                            intent.putExtra("intentSource", "stationlist");
                            intent.putExtra("destination", destination);

                            startActivity(intent);
                        }
                    });
                }
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), "No Internet connection found", Toast.LENGTH_LONG).show();
            }
        }}

    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly with the destination and finishes, instead of popping
        // back to whatever screen was below.
        Intent goToMainActivityIntent = new Intent(RadioStationListActivity.this, MainActivity.class);
        goToMainActivityIntent.putExtra("destination", destination);
        startActivity(goToMainActivityIntent);
        this.finish();
      }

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
}
