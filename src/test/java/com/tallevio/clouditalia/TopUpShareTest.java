/*
 * Runs top-up and credit-sharing flows with real requests, reached through TestSupport, so each
 * test first activates its own distinct number and stores an activated user's preferences. Screens
 * are driven by setting text and clicking. Outcomes show either as CustomDialog fragments, found
 * by their type and text arguments, or as list contents. Because the app's requests finish on
 * background threads, every check goes through TestSupport.await, which idles the main looper
 * until the condition holds or about 20 seconds pass.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallevio.clouditalia.activities.CondividiCreditoActivity;
import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.activities.SettingsActivity;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.fragments.CodeDialog;
import com.tallevio.clouditalia.fragments.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopUpShareTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    /**
     * Returns the arguments of the first CustomDialog whose type and text both match, or null;
     * await keeps looping while this returns null.
     */
    private static Bundle dialog(FragmentActivity activity, int type, String text) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog && f.getArguments().getInt("type") == type && f.getArguments().getString("text").equals(text)) {
                return f.getArguments();
            }
        }
        return null;
    }

    /**
     * Counts matching dialogs instead of finding one, so a test can check that each action added
     * exactly one dialog with that text.
     */
    private static long count(FragmentActivity activity, String text) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CustomDialog && f.getArguments().getString("text").equals(text)).count();
    }

    private static Intent next(FragmentActivity activity) {
        Intent intent;
        do { // skips Home's permission request
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return intent;
    }

    private MainActivity ricarica(String number) throws Exception {
        // Activation writes the preferences before launch, so MainActivity opens on Home rather
        // than routing away.
        TestSupport.activate(context, number);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab2).performClick();
        // The Ricarica fragment's input exists only after its transaction has run, so this waits
        // for etCode before returning.
        TestSupport.await(() -> main.findViewById(R.id.etCode) != null);
        return main;
    }

    private static void topUp(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.etCode)).setText(code);
        // This only starts the request; callers then await the dialog it produces.
        main.findViewById(R.id.bProcedi).performClick();
    }

    private static CodeDialog requestShare(CondividiCreditoActivity activity, String shared) {
        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText(shared);
        activity.findViewById(R.id.bVerifica).performClick();
        // A CodeDialog appears only when the number passes the check, so shareRules feeds bad
        // numbers directly rather than through this method.
        TestSupport.await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CodeDialog));
        return (CodeDialog) activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CodeDialog).findFirst().get();
    }

    private static void confirm(CodeDialog dialog, String code) {
        ((EditText) dialog.getDialog().findViewById(R.id.etCode)).setText(code);
        dialog.getDialog().findViewById(R.id.bConferma).performClick();
    }

    /** A 12-char code tops up (success dialog, credit grows on Home); the same code again is refused. */
    @Test
    public void topsUpWithCode() throws Exception {
        MainActivity main = ricarica("3202000011");
        // Twelve characters is the accepted length; topUpRules shows that eleven is refused.
        topUp(main, "AB12CD34EF56");
        TestSupport.await(() -> dialog(main, Constants.DIALOG_SUCCESS, main.getString(R.string.ricarica_successo)) != null);
        assertEquals(main.getString(R.string.success_congratulation), dialog(main, Constants.DIALOG_SUCCESS, main.getString(R.string.ricarica_successo)).getString("title"));
        // The same code a second time must give an error dialog titled with the unknown-pin
        // message.
        topUp(main, "AB12CD34EF56");
        TestSupport.await(() -> dialog(main, Constants.DIALOG_ERROR, main.getString(R.string.error_call_support)) != null);
        assertEquals(main.getString(R.string.error_unknown_pin), dialog(main, Constants.DIALOG_ERROR, main.getString(R.string.error_call_support)).getString("title"));
        main.findViewById(R.id.tab1).performClick();
        // The credit uses the Italian number format with a decimal comma; one successful top-up
        // here leaves € 5,00.
        TestSupport.await(() -> main.findViewById(R.id.tvCredit) != null
                && ((TextView) main.findViewById(R.id.tvCredit)).getText().toString().equals("€ 5,00"));
    }

    /** A code of another length gives the invalid pin dialog; no connection gives the connection dialog. */
    @Test
    public void topUpRules() throws Exception {
        MainActivity main = ricarica("3202000012");
        topUp(main, "AB12CD34EF5");
        TestSupport.await(() -> dialog(main, Constants.DIALOG_ERROR, main.getString(R.string.error_invalid_pin)) != null);
        assertEquals(main.getString(R.string.error_invalid_pin_title), dialog(main, Constants.DIALOG_ERROR, main.getString(R.string.error_invalid_pin)).getString("title"));
        // From here on the network is reported absent, so even a valid-length code gets the
        // connection error.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        topUp(main, "AB12CD34EF56");
        TestSupport.await(() -> dialog(main, Constants.DIALOG_ERROR, main.getString(R.string.error_connection)) != null);
    }

    /** Settings row 3 lists the shares (wbc_cv8), adds one with the SMS code (wbc_cv6, wbc_cv7) and removes two tapped in quick succession (wbc_cv9). */
    @Test
    public void sharesCredit() throws Exception {
        TestSupport.activate(context, "3202000013");
        // %d picks the endpoint; the query carries the owner's number, its stored activation code
        // and the number to share with.
        String own = "https://appmobile.telco-portal.example/cgi-bin/wbc_cv%d?appstring=3202000013-" + prefs.getString("activation_code", "") + "-3202000014";
        // Endpoints 6 and 7 add a first share directly, 7 with the code sent by SMS to the shared
        // number, so the list starts with one entry.
        TestSupport.get(String.format(own, 6));
        TestSupport.get(String.format(own, 7) + "-" + TestSupport.lastSms("3202000014"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivSettings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(main)).setup().get();
        ((ListView) settings.findViewById(R.id.lvSettings)).performItemClick(null, 3, 3);
        CondividiCreditoActivity activity = Robolectric.buildActivity(CondividiCreditoActivity.class, next(settings)).setup().get();
        ListView list = activity.findViewById(R.id.lvPhoneNumbers);
        TestSupport.await(() -> list.getCount() == 1);
        assertEquals("3202000014", list.getItemAtPosition(0));
        assertEquals(Html.fromHtml(activity.getString(R.string.condividi_stai)).toString(),
                ((TextView) activity.findViewById(R.id.tvCondividiCon)).getText().toString());
        // The second share goes through the screen: the number, then the code sent to that number.
        confirm(requestShare(activity, "3202000015"), TestSupport.lastSms("3202000015"));
        TestSupport.await(() -> list.getCount() == 2);
        assertEquals("3202000015", list.getItemAtPosition(1));
        // Exactly one success dialog must name the new number, with the bold markup included in
        // the text.
        assertEquals(1, count(activity, activity.getString(R.string.condividi_condiviso_con, " <b>3202000015</b>")));
        // Both deletes are clicked before any request finishes; both removals must complete and
        // each must produce its own removed dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivDelete).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.ivDelete).performClick();
        TestSupport.await(() -> list.getCount() == 0);
        assertEquals(1, count(activity, activity.getString(R.string.condividi_rimosso, " <b>3202000014</b>")));
        assertEquals(1, count(activity, activity.getString(R.string.condividi_rimosso, " <b>3202000015</b>")));
    }

    /** No shares yet; bad number (length, first digit), own number refused, code too short or too long, wrong code (KO). */
    @Test
    public void shareRules() throws Exception {
        TestSupport.activate(context, "3202000016");
        CondividiCreditoActivity activity = Robolectric.buildActivity(CondividiCreditoActivity.class).setup().get();
        TextView sharedWith = activity.findViewById(R.id.tvCondividiCon);
        String none = Html.fromHtml(activity.getString(R.string.condividi_condiviso_con_nessuno)).toString();
        TestSupport.await(() -> sharedWith.getText().toString().equals(none));
        // The first number is one digit short and the second starts with 4; both must give the
        // phone-number error.
        for (String bad : new String[]{"320200001", "4202000017"}) {
            ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText(bad);
            activity.findViewById(R.id.bVerifica).performClick();
        }
        TestSupport.await(() -> count(activity, activity.getString(R.string.error_phone_number)) == 2);
        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("3202000016");
        activity.findViewById(R.id.bVerifica).performClick();
        TestSupport.await(() -> count(activity, activity.getString(R.string.condividi_fallito)) == 1);
        // Four and six characters both give the wrong-code error. Five characters pass that check
        // and reach the server, whose refusal shows as error_server.
        confirm(requestShare(activity, "3202000017"), "ABCD");
        TestSupport.await(() -> count(activity, activity.getString(R.string.error_wrong_code)) == 1);
        confirm(requestShare(activity, "3202000017"), "ABCDEF");
        TestSupport.await(() -> count(activity, activity.getString(R.string.error_wrong_code)) == 2);
        confirm(requestShare(activity, "3202000017"), "11111");
        TestSupport.await(() -> count(activity, activity.getString(R.string.error_server)) == 1);
        // None of the attempts added a share.
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvPhoneNumbers)).getCount());
    }
}
