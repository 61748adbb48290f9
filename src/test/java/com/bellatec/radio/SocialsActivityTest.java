/*
 * Checks under Robolectric that SocialsActivity, started with each "destination" extra, loads the
 * matching URL string into its WebView, enables JavaScript and shows the matching title.
 */
package com.bellatec.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.fastcast4u.radio.R;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialsActivityTest {

    @Test
    public void eachDestinationLoadsItsPage() {
        // The three arrays are parallel: index i of each belongs together, so a new destination
        // must go at the same position in all three.
        String[] destinations = {"facebook", "twitter", "youtube", "homepage"};
        int[] urls = {R.string.facebook_url, R.string.twitter_url, R.string.youtube_url, R.string.homepage_url};
        int[] titles = {R.string.title_activity_facebook, R.string.title_activity_twitter,
                R.string.title_activity_youtube, R.string.title_activity_homepage};

        for (int i = 0; i < destinations.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialsActivity.class)
                    .putExtra("destination", destinations[i]);
            // setup() runs the activity through create, start and resume, so the load and title
            // are in place before the checks.
            SocialsActivity activity = Robolectric.buildActivity(SocialsActivity.class, intent).setup().get();

            WebView page = activity.findViewById(R.id.socialsView);
            // The shadow WebView only records the last URL handed to it and fetches nothing, so no
            // network is needed.
            assertEquals(activity.getString(urls[i]), shadowOf(page).getLastLoadedUrl());
            assertTrue(page.getSettings().getJavaScriptEnabled());
            assertEquals(activity.getString(titles[i]), activity.getTitle().toString());
        }
    }
}
