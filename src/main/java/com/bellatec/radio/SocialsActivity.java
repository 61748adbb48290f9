/*
 * Shows one web page inside the app, picked by the "destination" extra. Each of four keys maps to
 * a URL and title from string resources, and the page loads in a WebView with JavaScript enabled.
 */
package com.bellatec.radio;

import android.fastcast4u.radio.R;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SocialsActivity extends AppCompatActivity {

    private String url;
    private WebView socialsView;
    private String destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socials);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            destination = extras.getString("destination");
        }

        // destination must be non-null, since switching on a null String throws. An unmatched key
        // leaves url null and keeps the default title.
        switch (destination) {

            case "facebook":
                url = getResources().getString(R.string.facebook_url);
                this.setTitle(getResources().getString(R.string.title_activity_facebook));
                break;
            case "twitter":
                url = getResources().getString(R.string.twitter_url);
                this.setTitle(getResources().getString(R.string.title_activity_twitter));
                break;
            case "youtube":
                url = getResources().getString(R.string.youtube_url);
                this.setTitle(getResources().getString(R.string.title_activity_youtube));
                break;
            case "homepage":
                url = getResources().getString(R.string.homepage_url);
                this.setTitle(getResources().getString(R.string.title_activity_homepage));
                break;
        }

        socialsView = (WebView) findViewById(R.id.socialsView);
        socialsView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        socialsView.setWebViewClient(new WebViewClient());
        socialsView.loadUrl(url);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the options menu is empty.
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
