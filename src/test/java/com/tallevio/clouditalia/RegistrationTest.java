/*
 * Walks a new user through the app's first screens, starting each activity from the intent the
 * previous one started, and checks the field rules, dialogs, send-again limit and tutorial pages
 * along the way. Saved preferences decide where MainActivity sends the user, so each test seeds
 * them first. The helpers share one pattern: tap or type into an activity, take its next explicit
 * started intent, assert the target class, and build that class from the same intent so its extras
 * arrive. Dialogs are read as CustomDialog fragments and reduced to type:text strings after the
 * main looper is idled. Steps that wait on a server are awaited through TestSupport, which also
 * supplies the SMS codes the screens need.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.tallevio.clouditalia.activities.LanguageRegActivity;
import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.activities.RegistrationActivity;
import com.tallevio.clouditalia.activities.RegistrationOldAppActivity;
import com.tallevio.clouditalia.activities.TutorialActivity;
import com.tallevio.clouditalia.activities.ValidationActivity;
import com.tallevio.clouditalia.activities.smsSentActivity;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.fragments.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A new user's way from the first start to the tutorial, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Base request to which a number is appended. The activation tests call it for their number
     * before reading that number's code with TestSupport.lastSms.
     */
    private static final String SRC = "https://intra.telco-portal.example/cgi-bin/wbc_src?cli=+39";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences file. Old-app installs are recognised instead by keys in the
     * default shared preferences, as oldAppMigration shows.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    /**
     * Drops started intents that have no component, such as implicit ones, and returns the first
     * explicit one. At least one must have been started: a null here fails on getComponent.
     */
    private Intent next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Checks that the explicit intent targets the expected class, then builds that class from the
     * same intent, so extras such as tutorial_type reach it.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = next(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * MainActivity picks the first screen from saved state. In these tests, nothing saved leads to
     * the language choice, a saved language to registration, a saved phone number to validation,
     * and old-app keys to migration.
     */
    private Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idles the main looper first so pending fragment transactions have added their dialogs. Each
     * dialog becomes type:text, for example the error type followed by the privacy message, in
     * fragment-manager order.
     */
    private List<String> dialogs(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog) {
                shown.add(f.getArguments().getInt("type") + ":" + f.getArguments().getString("text"));
            }
        }
        return shown;
    }

    /**
     * Waits until exactly count dialogs exist and returns the last one, so awaitDialog(reg, 2)
     * gives the second dialog the activity showed.
     */
    private String awaitDialog(FragmentActivity activity, int count) {
        TestSupport.await(() -> dialogs(activity).size() == count);
        return dialogs(activity).get(count - 1);
    }

    private String text(int id) {
        return context.getString(id);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Type 1 gives the four new-user pages and type 0 the old-user pages, as tutorialPageSets
     * checks.
     */
    private TutorialActivity tutorial(int type) {
        Intent intent = new Intent(context, TutorialActivity.class).putExtra("tutorial_type", type);
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    /**
     * Moving the pager and idling first lets the page be created and the dot handling run.
     * instantiateItem then returns the fragment for that position, and its view is returned.
     */
    private View page(TutorialActivity tutorial, int position) {
        ViewPager pager = tutorial.findViewById(R.id.vpTutorial);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /**
     * Fills the form and taps Activate without waiting, so callers either read field errors at
     * once or await a dialog.
     */
    private RegistrationActivity registration(String number, String email, boolean privacy) {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.etPhoneNumber)).setText(number);
        ((EditText) reg.findViewById(R.id.etEmail)).setText(email);
        ((CheckBox) reg.findViewById(R.id.cbPrivacy)).setChecked(privacy);
        click(reg, R.id.bAttiva);
        return reg;
    }

    /** First start, English chosen, registration shown in English. */
    @Test
    public void firstStartLanguage() {
        LanguageRegActivity language = follow(start(), LanguageRegActivity.class);
        // Item 1 of the language list stores en, after which the registration screen comes up in
        // English.
        shadowOf((ListView) language.findViewById(R.id.lLanguage)).performItemClick(1);
        assertEquals("en", prefs.getString("language", null));
        RegistrationActivity reg = follow(language, RegistrationActivity.class);
        assertEquals("Activate", ((Button) reg.findViewById(R.id.bAttiva)).getText().toString());
        assertEquals("Mobile number", ((EditText) reg.findViewById(R.id.etPhoneNumber)).getHint().toString());
    }

    /** A valid number is registered and the SMS screen follows. */
    @Test
    public void registerNumber() throws Exception {
        // A saved language makes MainActivity skip the language screen.
        prefs.edit().putString("language", "it").commit();
        RegistrationActivity reg = follow(start(), RegistrationActivity.class);
        ((EditText) reg.findViewById(R.id.etPhoneNumber)).setText("3201000001");
        ((EditText) reg.findViewById(R.id.etEmail)).setText("nuovo@example.it");
        ((CheckBox) reg.findViewById(R.id.cbPrivacy)).setChecked(true);
        click(reg, R.id.bAttiva);
        // The test does not expect registration to finish at the tap, so it waits for finishing
        // before reading preferences.
        TestSupport.await(reg::isFinishing);
        assertEquals("3201000001", prefs.getString("phone_number", null));
        assertEquals("nuovo@example.it", prefs.getString("email", null));
        // The code sent to the number must be four digits.
        assertTrue(TestSupport.lastSms("3201000001").matches("\\d{4}"));
        follow(reg, smsSentActivity.class);
    }

    /** Send again sends a new SMS; Procedi opens the validation. */
    @Test
    public void smsSentSendAgainAndProceed() throws Exception {
        prefs.edit().putString("language", "it").putString("phone_number", "3201000002").commit();
        smsSentActivity sent = Robolectric.buildActivity(smsSentActivity.class).setup().get();
        click(sent, R.id.bSendAgain);
        // A successful resend shows one success dialog carrying the sent message.
        assertEquals(Constants.DIALOG_SUCCESS + ":" + text(R.string.reg_sms_inviato), awaitDialog(sent, 1));
        assertTrue(TestSupport.lastSms("3201000002").matches("\\d{4}"));
        click(sent, R.id.bProcedi);
        // Procedi finishes the screen at once, with nothing to wait for.
        assertTrue(sent.isFinishing());
        follow(sent, ValidationActivity.class);
    }

    /** The SMS code activates the number and the new-user tutorial follows. */
    @Test
    public void activationWithSmsCode() throws Exception {
        // The test fetches the code for this number itself, so it can type the right one.
        TestSupport.get(SRC + "3201000003");
        String code = TestSupport.lastSms("3201000003");
        // A saved number with an empty email makes start() land on validation.
        prefs.edit().putString("language", "it").putString("phone_number", "3201000003").putString("email", "").commit();
        ValidationActivity validation = follow(start(), ValidationActivity.class);
        EditText field = validation.findViewById(R.id.etActivationCode);
        // Two typed digits show spaced apart and padded with underscores to four places.
        field.setText("12");
        assertEquals("1 2 _ _", ((TextView) validation.findViewById(R.id.tvActivationCode)).getText().toString());
        field.setText(code);
        click(validation, R.id.bVerifica);
        TestSupport.await(validation::isFinishing);
        assertEquals(code, prefs.getString("activation_code", null));
        // Activation stores a numeric value under numero_simfonia, alongside the code and the
        // activated flag.
        assertTrue(prefs.getString("numero_simfonia", "").matches("\\d+"));
        assertTrue(prefs.getBoolean("app_registered_activated", false));
        Intent tutorial = next(validation);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // tutorial_type 1 selects the new-user tutorial.
        assertEquals(1, tutorial.getIntExtra("tutorial_type", -1));
    }

    /** An old-app install is migrated and the old-user tutorial follows. */
    @Test
    public void oldAppMigration() throws Exception {
        TestSupport.get(SRC + "3201000004");
        String code = TestSupport.lastSms("3201000004");
        // The Serial element of this response is the value the migrated install must end up with
        // under numero_simfonia.
        Matcher serial = Pattern.compile("<Serial>(\\d+)</Serial>").matcher(TestSupport.get(
                "https://appmobile.operator.example/cgi-bin/wbc_cv4?appstring=(3201000004)-(" + code + ")-()"));
        assertTrue(serial.find());
        // Old-app keys in the default preferences. idLanguage 2 is expected to become language en.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("phoneNumber", "3201000004")
                .putString("activateCode", code).putString("idLanguage", "2").putString("emailOptional", "old+sim@example.it")
                .putString("pinNumber", serial.group(1)).commit();
        RegistrationOldAppActivity old = follow(start(), RegistrationOldAppActivity.class);
        // The test waits for migration to finish before checking what was copied.
        TestSupport.await(old::isFinishing);
        assertEquals("en", prefs.getString("language", null));
        assertEquals("3201000004", prefs.getString("phone_number", null));
        assertEquals("old+sim@example.it", prefs.getString("email", null));
        // The logged request carries the email URL-encoded, with + as %2B and @ as %40.
        assertTrue(Files.readString(Path.of("target/stub.log")).contains("-(old%2Bsim%40example.it) -> "));
        assertEquals(code, prefs.getString("activation_code", null));
        assertEquals(serial.group(1), prefs.getString("numero_simfonia", null));
        assertTrue(prefs.getBoolean("app_registered_activated", false));
        Intent tutorial = next(old);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // tutorial_type 0 selects the old-user tutorial.
        assertEquals(0, tutorial.getIntExtra("tutorial_type", -1));
    }

    /** Both page sets, dots following the page, Skip and the call-type choice. */
    @Test
    public void tutorialPageSets() {
        TutorialActivity newUser = tutorial(1);
        LinearLayout dots = newUser.findViewById(R.id.llDots);
        int[] titles = {R.string.tutorial_chiama, R.string.tutorial_facile, R.string.tutorial_contatto, R.string.tutorial_simfonia};
        // On each of the four pages, the dot at the same index must use the selected drawable and
        // every other dot the unselected one.
        for (int i = 0; i < 4; i++) {
            assertEquals(text(titles[i]), ((TextView) page(newUser, i).findViewById(R.id.tvTutorialTitle)).getText().toString());
            for (int d = 0; d < 4; d++) {
                assertEquals(d == i ? R.drawable.tutorial_item_selected : R.drawable.tutorial_item_unselected,
                        shadowOf(((ImageView) dots.getChildAt(d)).getDrawable()).getCreatedFromResId());
            }
        }
        // Skip from a middle page finishes the tutorial and opens MainActivity.
        page(newUser, 1).findViewById(R.id.tvSkip).performClick();
        assertTrue(newUser.isFinishing());
        assertEquals(MainActivity.class.getName(), next(newUser).getComponent().getClassName());

        TutorialActivity oldUser = tutorial(0);
        titles = new int[] {R.string.tutorial_piu_facile, R.string.tutorial_completo, R.string.tutorial_semplice};
        for (int i = 0; i < 3; i++) {
            assertEquals(text(titles[i]), ((TextView) page(oldUser, i).findViewById(R.id.tvTutorialTitle)).getText().toString());
        }
        // The old-user set has a fourth page with call-type buttons; the local-call button saves
        // call_type 0.
        page(oldUser, 3).findViewById(R.id.bChiamataLocale).performClick();
        assertEquals(0, prefs.getInt("call_type", -1));
        assertTrue(oldUser.isFinishing());
        assertEquals(MainActivity.class.getName(), next(oldUser).getComponent().getClassName());
    }

    /** Each bad field shows its error and nothing is sent. */
    @Test
    public void registrationFieldChecks() {
        // Eight digits are refused, and the error text replaces the field's content.
        RegistrationActivity reg = registration("32010000", "", true);
        EditText number = reg.findViewById(R.id.etPhoneNumber);
        assertEquals(text(R.string.error_phone_number), number.getText().toString());
        // Tapping the field clears the error so the user can type again.
        number.performClick();
        assertEquals("", number.getText().toString());
        // Ten digits starting with 4 are refused too, while 3201000000 passes in the next cases.
        reg = registration("4201000000", "", true);
        assertEquals(text(R.string.error_phone_number), ((EditText) reg.findViewById(R.id.etPhoneNumber)).getText().toString());
        reg = registration("3201000000", "posta@", true);
        assertEquals(text(R.string.error_email_not_valid), ((EditText) reg.findViewById(R.id.etEmail)).getText().toString());
        // With valid fields but privacy unchecked, the error is a dialog and no number is saved.
        reg = registration("3201000000", "", false);
        assertEquals(Constants.DIALOG_ERROR + ":" + text(R.string.error_privacy), awaitDialog(reg, 1));
        assertFalse(reg.isFinishing());
        assertEquals("", prefs.getString("phone_number", ""));
    }

    /** A number the server refuses, and no connection. */
    @Test
    public void registrationServerKoAndNoConnection() {
        // This number passes the field checks, since the dialog that follows is the server error
        // rather than a field error.
        RegistrationActivity reg = registration("3201-00007", "", true);
        assertEquals(Constants.DIALOG_ERROR + ":" + text(R.string.error_server), awaitDialog(reg, 1));
        // With no active network, the next tap gives the connection error as a second dialog.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(reg, R.id.bAttiva);
        assertEquals(Constants.DIALOG_ERROR + ":" + text(R.string.error_connection), awaitDialog(reg, 2));
        assertFalse(reg.isFinishing());
    }

    /** Two resends a minute across both screens, the third refused with the seconds left. */
    @Test
    public void sendAgainLimit() {
        prefs.edit().putString("language", "it").putString("phone_number", "3201000005").commit();
        smsSentActivity sent = Robolectric.buildActivity(smsSentActivity.class).setup().get();
        // Two resends on this screen and one on validation fall within the same minute, so the
        // limit is counted across both screens.
        click(sent, R.id.bSendAgain);
        awaitDialog(sent, 1);
        click(sent, R.id.bSendAgain);
        assertEquals(Constants.DIALOG_SUCCESS + ":" + text(R.string.reg_sms_inviato), awaitDialog(sent, 2));
        click(sent, R.id.bProcedi);
        ValidationActivity validation = follow(sent, ValidationActivity.class);
        click(validation, R.id.bSendAgain);
        // The third resend is refused with the seconds left, parsed from the alert text.
        Matcher refused = Pattern.compile(Constants.DIALOG_ALERT + ":Hai già richiesto due SMS. Riprova tra (\\d+) secondi.").matcher(awaitDialog(validation, 1));
        assertTrue(refused.matches());
        // The first resend was moments ago, so between 50 and 60 seconds should remain.
        assertTrue(Integer.parseInt(refused.group(1)) >= 50 && Integer.parseInt(refused.group(1)) <= 60);
        // Moving the first send time back 61 seconds puts it outside the minute, so the next
        // resend succeeds.
        prefs.edit().putLong("time_1_send_again", System.currentTimeMillis() - 61000).commit();
        click(validation, R.id.bSendAgain);
        assertEquals(Constants.DIALOG_SUCCESS + ":" + text(R.string.reg_sms_inviato), awaitDialog(validation, 2));
    }

    /** A code of the wrong length, and a wrong code, give dialogs and no activation. */
    @Test
    public void activationWrongLengthAndWrongCode() throws Exception {
        TestSupport.get(SRC + "3201000006");
        String code = TestSupport.lastSms("3201000006");
        prefs.edit().putString("language", "it").putString("phone_number", "3201000006").commit();
        ValidationActivity validation = Robolectric.buildActivity(ValidationActivity.class).setup().get();
        EditText field = validation.findViewById(R.id.etActivationCode);
        // Three characters are refused at once, so the dialog is read without waiting.
        field.setText(code.substring(0, 3));
        click(validation, R.id.bVerifica);
        assertEquals(Constants.DIALOG_ERROR + ":" + text(R.string.error_wrong_code), dialogs(validation).get(0));
        // Picks a four-digit code that always differs from the real one; the refusal comes as a
        // second dialog, which is awaited.
        field.setText(code.equals("0000") ? "1111" : "0000");
        click(validation, R.id.bVerifica);
        assertEquals(Constants.DIALOG_ERROR + ":" + text(R.string.error_wrong_code), awaitDialog(validation, 2));
        assertFalse(validation.isFinishing());
        // Neither attempt may mark the app activated.
        assertFalse(prefs.getBoolean("app_registered_activated", false));
    }

    /** The dots hide on the last page only. */
    @Test
    public void tutorialDotsHideOnLastPage() {
        TutorialActivity tutorial = tutorial(0);
        View dots = tutorial.findViewById(R.id.llDots);
        // The dots show on the first page, hide on page 3, the last, and show again when going
        // back to page 2.
        assertEquals(View.VISIBLE, dots.getVisibility());
        page(tutorial, 3);
        assertEquals(View.GONE, dots.getVisibility());
        page(tutorial, 2);
        assertEquals(View.VISIBLE, dots.getVisibility());
    }
}
