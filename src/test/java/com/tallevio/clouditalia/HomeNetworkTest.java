/*
 * Runs MainActivity under Robolectric and checks what the Home screen shows for credit, call back,
 * local call and rate requests. Each test either activates a number through TestSupport or writes
 * the preferences itself, starts the activity and drives the keypad by clicking buttons. It then
 * reads the state back: dialogs are found as CustomDialog fragments through their argument
 * bundles, and recent calls come from RecentiDataSource. Conditions that depend on a reply are
 * handed to TestSupport.await rather than checked once.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.dataclasses.RecentiObject;
import com.tallevio.clouditalia.db.RecentiDataSource;
import com.tallevio.clouditalia.fragments.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeNetworkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same "MyPrefsFile" preferences that the tests fill before MainActivity is built.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    /**
     * Indexed by digit value, so DIGITS[7] is the key for 7.
     */
    private static final int[] DIGITS = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};

    /**
     * Kept in a field so a test can recreate the activity or step it through its lifecycle after
     * start.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup() drives the activity to the resumed, visible state before it is returned.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Activates the number through TestSupport, starts MainActivity, and returns once the
     * condition given to TestSupport.await holds, that is when the credit field reads € 0,00.
     */
    private MainActivity startActivated(String number) throws Exception {
        TestSupport.activate(context, number);
        MainActivity main = start();
        TestSupport.await(() -> credit(main).equals("€ 0,00"));
        return main;
    }

    /**
     * Writes the credentials straight into preferences, with Italian as the language, and marks
     * the app registered and activated. commit() is synchronous, so the values are in place before
     * the activity starts.
     */
    private void savePrefs(String number, String code, String serial) {
        prefs.edit().putString("language", "it").putString("phone_number", number).putString("activation_code", code)
                .putString("numero_simfonia", serial).putBoolean("app_registered_activated", true).commit();
    }

    private static String credit(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvCredit)).getText().toString();
    }

    /**
     * Only digits and + are accepted: '+' clicks bPiu and each digit c clicks DIGITS[c - '0']. For
     * example, "+44" clicks bPiu, b4, b4.
     */
    private static void type(MainActivity main, String number) {
        for (char c : number.toCharArray()) {
            main.findViewById(c == '+' ? R.id.bPiu : DIGITS[c - '0']).performClick();
        }
    }

    /**
     * Collects the argument bundle of each CustomDialog in the support fragment manager, in the
     * manager's order.
     */
    private static List<Bundle> dialogs(FragmentActivity activity) {
        List<Bundle> found = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog) {
                found.add(f.getArguments());
            }
        }
        return found;
    }

    /**
     * Matches "type" and "text" exactly, so a text in another language or with an extra line
     * counts as 0.
     */
    private static long count(FragmentActivity activity, int type, String text) {
        return dialogs(activity).stream().filter(b -> b.getInt("type") == type && b.getString("text").equals(text)).count();
    }

    /**
     * Opens and closes a fresh RecentiDataSource for each read, so each call sees the rows stored
     * so far.
     */
    private List<RecentiObject> recents() {
        RecentiDataSource source = new RecentiDataSource(context);
        source.open();
        List<RecentiObject> all = source.getAllRecents();
        source.close();
        return all;
    }

    /** A new account's credit (EUR 0,00 at the operator) shows as `€ 0,00`, with no dialog. */
    @Test
    public void showsCredit() throws Exception {
        MainActivity main = startActivated("3202000001");
        // The credit condition already held in startActivated, so an empty list here means the
        // credit appeared with no dialog at all.
        assertTrue(dialogs(main).isEmpty());
    }

    /** NOACCOUNT gives its dialog; a broken connection during a call back gives the connection dialog. */
    @Test
    public void noAccountAndBrokenConnection() throws Exception {
        // The number is only written to preferences, not activated through TestSupport, and the
        // test expects the NOACCOUNT dialog.
        savePrefs("3202000002", "1234", "100000000");
        MainActivity main = start();
        TestSupport.await(() -> count(main, Constants.DIALOG_ERROR, main.getString(R.string.home_noaccount)) == 1);
        // The call back runs inside withBrokenConnection, so the connection dialog must appear
        // before the lambda returns.
        TestSupport.withBrokenConnection(() -> {
            type(main, "0612345678");
            main.findViewById(R.id.bCall).performClick();
            TestSupport.await(() -> count(main, Constants.DIALOG_ERROR, main.getString(R.string.error_connection)) == 1);
        });
        // Two dialogs: the NOACCOUNT one is still open when the connection one appears.
        assertEquals(2, dialogs(main).size());
        // A failed call back stores no recent call.
        assertTrue(recents().isEmpty());
    }

    /** An account not enabled yet (NOABIL) leaves the credit text, and its call back is refused (KO). */
    @Test
    public void accountNotEnabled() throws Exception {
        String number = "3202000003";
        // Requests a code for the number, reads it with TestSupport.lastSms, and fetches the
        // account reply; its Serial then goes into preferences as numero_simfonia.
        TestSupport.get("https://intra.telco-portal.example/cgi-bin/wbc_src?cli=+39" + number);
        String code = TestSupport.lastSms(number);
        String account = TestSupport.get("https://appmobile.operator.example/cgi-bin/wbc_cv4?appstring=(" + number + ")-(" + code + ")-()");
        // replaceAll keeps only the digits inside Serial; if the tag is absent, the whole reply is
        // kept as it is.
        savePrefs(number, code, account.replaceAll(".*<Serial>(\\d+)</Serial>.*", "$1"));
        MainActivity main = start();
        type(main, "0612345678");
        main.findViewById(R.id.bCall).performClick();
        TestSupport.await(() -> count(main, Constants.DIALOG_ERROR, main.getString(R.string.error_server)) == 1);
        assertEquals("€ -", credit(main));
        assertEquals(1, dialogs(main).size());
        assertTrue(recents().isEmpty());
    }

    /** A call back shows the progress dialog, runs CallBackTask and adds a recent call. */
    @Test
    public void callBackAddsRecentCall() throws Exception {
        MainActivity main = startActivated("3202000004");
        type(main, "0612345678");
        main.findViewById(R.id.bCall).performClick();
        // Flushes the pending fragment transaction, so the progress dialog is already in the
        // manager when count runs right after the click.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, count(main, Constants.DIALOG_PROGRESS, main.getString(R.string.home_call_progress)));
        TestSupport.await(() -> !recents().isEmpty());
        // Once the recent call exists, the progress dialog is gone and no error dialog has taken
        // its place.
        assertTrue(dialogs(main).isEmpty());
        assertEquals("0612345678", recents().get(0).getPhoneNumber());
        // The stored name for this dialled number is Sconosciuto.
        assertEquals("Sconosciuto", recents().get(0).getFullName());
    }

    /** A local call asks CALL_PHONE, dials the operator, adds a recent call; back from it the credit is `€ -` and refreshes 15 s later. Recreated before the reply, nothing is dialled. */
    @Test
    public void localCallDialsAndRefreshesCredit() throws Exception {
        TestSupport.activate(context, "3202000005");
        // call_type 0 selects the local call path in this test.
        prefs.edit().putInt("call_type", 0).commit();
        MainActivity rotated = start();
        type(rotated, "0612345678");
        rotated.findViewById(R.id.bCall).performClick();
        // Recreates the activity before the reply arrives; the recents check that follows shows
        // the first press left nothing behind.
        MainActivity main = controller.recreate().get();
        TestSupport.await(() -> credit(main).equals("€ 0,00"));
        assertTrue(recents().isEmpty());
        type(main, "0612345678");
        main.findViewById(R.id.bCall).performClick();
        ShadowActivity shadow = shadowOf(main);
        // The permission request comes after the click has been handled, so the test waits for a
        // CALL_PHONE request before granting it.
        TestSupport.await(() -> shadow.getLastRequestedPermission() != null && shadow.getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CALL_PHONE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Robolectric does not deliver the result by itself, so the test passes the request's own
        // code and permissions to onRequestPermissionsResult.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        // Skips other started activities until the ACTION_CALL intent.
        while (!Intent.ACTION_CALL.equals(call.getAction())) {
            call = shadow.getNextStartedActivity();
        }
        assertEquals("tel:0600000000", call.getDataString());
        assertEquals("0612345678", recents().get(0).getPhoneNumber());
        // Takes the activity out of the foreground and back, as happens around the phone call.
        controller.pause().stop().start().resume();
        assertEquals("€ -", credit(main));
        // Advances the main looper by 15 seconds so the delayed credit refresh can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        TestSupport.await(() -> credit(main).equals("€ 0,00"));
    }

    /** The rate of a typed number comes in an info dialog, from wbc_cb3 (call back) and wbc_cb4 (local); empty number: info dialog. */
    @Test
    public void showsRateOfTypedNumber() throws Exception {
        MainActivity main = startActivated("3202000006");
        // With nothing typed, the info dialog carries the error text with its own title.
        main.findViewById(R.id.ivInfo).performClick();
        TestSupport.await(() -> count(main, Constants.DIALOG_INFO, main.getString(R.string.home_error_info_tariffa)) == 1);
        assertEquals(main.getString(R.string.home_error_info_tariffa_title), dialogs(main).get(0).getString("title"));
        type(main, "+442079460000");
        main.findViewById(R.id.ivInfo).performClick();
        // The expected text is the country, a newline and the rate, and it must match exactly.
        TestSupport.await(() -> count(main, Constants.DIALOG_INFO, "Regno Unito\n15 EURO CENTS/MIN") == 1);
        // Switching the call type first makes tvInfo return the local rate, 10,5 instead of 15
        // cents.
        main.findViewById(R.id.ivCallType).performClick();
        main.findViewById(R.id.tvInfo).performClick();
        TestSupport.await(() -> count(main, Constants.DIALOG_INFO, "Regno Unito\n10,5 EURO CENTS/MIN") == 1);
    }
}
