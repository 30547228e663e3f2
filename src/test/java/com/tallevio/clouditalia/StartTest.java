/*
 * Checks where MainActivity sends the user at start-up, using Robolectric. The test adds one
 * preference at a time, launches MainActivity each time, and asserts which activity it starts
 * next. It ends with the activated state, where MainActivity stays open and shows Home.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tallevio.clouditalia.activities.LanguageRegActivity;
import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.activities.RegistrationActivity;
import com.tallevio.clouditalia.activities.RegistrationOldAppActivity;
import com.tallevio.clouditalia.activities.ValidationActivity;
import com.tallevio.clouditalia.fragments.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity sends each preference state to its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each edit to this file stays in place for the later steps, so the states build up in order
     * and no step resets them.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    private Activity start() {
        // setup() drives create, start and resume, so any routing done in those callbacks has
        // already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void assertRoutesTo(Class<?> expected) {
        Activity main = start();
        assertTrue(main.isFinishing());
        // The shadow keeps started intents in a queue, and each call takes the oldest one off it.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next.getComponent() == null) { // Home's permission request, made before finish() takes effect
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    @Test
    public void routesEachStateToItsScreen() {
        assertRoutesTo(LanguageRegActivity.class);
        prefs.edit().putString("language", "it").commit();
        assertRoutesTo(RegistrationActivity.class);
        prefs.edit().putString("phone_number", "3331234567").commit();
        assertRoutesTo(ValidationActivity.class);
        // These keys go into the default preferences, a separate file from MyPrefsFile; with them
        // set, routing is expected to reach RegistrationOldAppActivity.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("phoneNumber", "3331234567").putString("activateCode", "1234").commit();
        assertRoutesTo(RegistrationOldAppActivity.class);
        // Once activated, MainActivity does not finish; it stays open and puts Home into the
        // fragment container.
        prefs.edit().putBoolean("app_registered_activated", true).commit();
        MainActivity main = (MainActivity) start();
        assertTrue(!main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Home);
    }
}
