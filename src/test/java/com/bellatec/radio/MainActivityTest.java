/*
 * Checks MainActivity's start screen: the house button opens the station list and finishes, each
 * social link opens SocialsActivity with its destination, and back asks with a dialog before
 * exiting. Every test builds its own activity with setupActivity, and the @After hook clears the
 * process-wide handler the activity installs.
 */
package com.bellatec.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.fastcast4u.radio.R;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void restoreDefaultHandler() {
        // MainActivity installs a handler that ends the process on any uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void houseOpensTheStationListAndFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The handler is set while the activity starts up, which is why the hook above resets it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MainActivity.MyExceptionHandler);

        activity.findViewById(R.id.buttonHouse).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioStationListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("house", started.getStringExtra("destination"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachLinkOpensItsSocialPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] links = {R.id.fbLink, R.id.twitterLink, R.id.youtubeLink, R.id.aboutLink};
        String[] destinations = {"facebook", "twitter", "youtube", "homepage"};

        // links and destinations are parallel arrays: the click on links[i] must start a screen
        // with destinations[i].
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SocialsActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(destinations[i], started.getStringExtra("destination"));
        }
        // Opening a social page leaves this screen running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Back doesn't exit at once; it shows a confirmation dialog first.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the dialog. Idling the main looper runs what the
        // click posted before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The positive button ends the activity once the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
