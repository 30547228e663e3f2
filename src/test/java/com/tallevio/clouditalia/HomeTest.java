/*
 * Each test writes the preferences and builds MainActivity through start. It then clicks views
 * through click, which idles the main looper so that posted work has run before the assertions.
 * Dialled calls are read from the activity's started intents with nextCall. The yes/no question is
 * answered by pressing the buttons of the MyAlertDialog that asked it. Tone strings are checked
 * character by character, including the commas and the encoded #.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.dataclasses.RecentiObject;
import com.tallevio.clouditalia.db.RecentiDataSource;
import com.tallevio.clouditalia.fragments.Home;
import com.tallevio.clouditalia.fragments.MyAlertDialog;
import com.tallevio.clouditalia.fragments.Recenti;
import com.tallevio.clouditalia.fragments.Ricarica;
import com.tallevio.clouditalia.fragments.Rubrica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Home tab, offline: keypad, calls by tones, call-type switch, help tour and tab bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Indexed by digit value, so KEYS[c - '0'] is the button for digit c.
     */
    private static final int[] KEYS = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    /**
     * Tests set this clipboard before start, or before a restart, to control the paste button.
     */
    private final ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
    private MainActivity activity;

    @Before
    public void offline() {
        // Clearing the active network makes every test in this class run with no connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Granted up front, so a call goes straight to the dial intent with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * commit() writes synchronously, so MainActivity sees the language, credentials and callType
     * when setup() creates it. The controller is returned for tests that recreate or restart the
     * activity.
     */
    private ActivityController<MainActivity> start(String language, int callType) {
        prefs.edit().putString("language", language).putString("phone_number", "3204000000").putString("activation_code", "1234")
                .putString("numero_simfonia", "12345").putInt("call_type", callType).putBoolean("app_registered_activated", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    /**
     * Idling after each click runs whatever the click posted to the main looper before the next
     * step.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            click(c == '+' ? R.id.bPiu : KEYS[c - '0']);
        }
    }

    private String typed() {
        return ((TextView) activity.findViewById(R.id.tvNumberTyped)).getText().toString();
    }

    /**
     * Drains started intents until one is ACTION_CALL and returns its data; null when none is
     * left, so a second read after one call gives null.
     */
    private String nextCall() {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_CALL.equals(intent.getAction()));
        return intent == null ? null : intent.getDataString();
    }

    private AlertDialog asked() {
        // get() throws if no MyAlertDialog is added, so call this only after the question was
        // asked.
        Fragment ask = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MyAlertDialog).findFirst().get();
        return (AlertDialog) ((MyAlertDialog) ask).getDialog();
    }

    private void answer(int button) {
        asked().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int color(int id) {
        return activity.getColor(id);
    }

    /**
     * The fragment currently in the container, that is the selected tab's screen.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Digits and + append; delete removes the last one or the selection; paste fills the clipboard's number. */
    @Test
    public void keypadTypesDeletesAndPastes() {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "+39 320 400 0001"));
        start("it", 1);
        // Delete on an empty field leaves it empty.
        click(R.id.bDelete);
        assertEquals("", typed());
        type("+3204000001");
        assertEquals("+3204000001", typed());
        click(R.id.bDelete);
        // Without a selection, delete drops the last character: "+3204000001" becomes
        // "+320400000".
        assertEquals("+320400000", typed());
        // Selects characters 1 to 4, that is "320"; delete then removes the whole selection,
        // leaving "+400000".
        Selection.setSelection((Spannable) ((TextView) activity.findViewById(R.id.tvNumberTyped)).getText(), 1, 4);
        click(R.id.bDelete);
        assertEquals("+400000", typed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPaste).getVisibility());
        click(R.id.ivPaste);
        // The clip text is pasted as it is, spaces included.
        assertEquals("+39 320 400 0001", typed());
    }

    /** Paste stays hidden with an empty clipboard and, when Home starts again, with a text that is not phone-like. */
    @Test
    public void pasteShownOnlyForPhoneLikeText() {
        ActivityController<MainActivity> controller = start("it", 1);
        View paste = activity.findViewById(R.id.ivPaste);
        assertEquals(View.GONE, paste.getVisibility());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Ciao 3204000003"));
        // The full restart cycle makes Home read the clipboard again, and a text containing
        // letters keeps paste hidden.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, paste.getVisibility());
    }

    /** Rule: normalizePhoneNumber drops +39/0039, spaces, dashes and parentheses, and keeps a bare +39 as 39. */
    @Test
    public void normalizesPhoneNumbers() {
        Home home = new Home();
        assertEquals("3204000004", home.normalizePhoneNumber("+39 320 400-0004"));
        // A foreign + prefix turns into 00: "+44 20 7946 0004" gives "0044" followed by the
        // digits.
        assertEquals("00442079460004", home.normalizePhoneNumber("+44 20 7946 0004"));
        // Only a leading 39 prefix is dropped, so the 391 at the end of "320 4000391" is kept.
        assertEquals("3204000391", home.normalizePhoneNumber("320 4000391"));
        assertEquals("39", home.normalizePhoneNumber("+39"));
    }

    /** Offline, type 0 dials the tones at once, type 1 asks and then dials the request; both add a recent call. */
    @Test
    public void callsByTonesOffline() {
        start("it", 0);
        type("3204000005");
        click(R.id.bCall);
        // Type 0 dials at once: a fixed prefix, a comma pause, the number, and # written as %23.
        assertEquals("tel:0600000000,3204000005%23", nextCall());
        click(R.id.ivCallType);
        click(R.id.bCall);
        // Type 1 dials nothing before the answer.
        assertNull(nextCall());
        assertEquals(activity.getString(R.string.home_local_call_message), ((TextView) asked().findViewById(android.R.id.message)).getText());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Type 1 adds the serial between stars, the number, and *1 for Italian. The text after the
        // prefix is split every 13 characters, so "*12345*320400" is one chunk and "0005*1" plus #
        // is the next.
        assertEquals("tel:800000000,*12345*320400,0005*1%23", nextCall());
        RecentiDataSource db = new RecentiDataSource(context);
        db.open();
        List<RecentiObject> recents = db.getAllRecents();
        db.close();
        // Both the direct call and the asked call stored a recent entry with the normalised
        // number.
        assertEquals(2, recents.size());
        assertTrue(recents.stream().allMatch(recent -> recent.getPhoneNumber().equals("3204000005")));
    }

    /** Tone strings split in chunks of 13 with # as %23, lang 2 when not Italian; "no" dials nothing. */
    @Test
    public void toneStringsOfBothCallTypes() {
        start("en", 0);
        type("+44207946000006");
        click(R.id.bCall);
        // "+44207946000006" normalises to "0044207946000006", 16 characters, which splits into
        // "0044207946000" and "006".
        assertEquals("tel:0600000000,0044207946000,006%23", nextCall());
        click(R.id.ivCallType);
        click(R.id.bCall);
        // Answering no dials nothing, so the next bCall asks again.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextCall());
        click(R.id.bCall);
        answer(DialogInterface.BUTTON_POSITIVE);
        // With language en the suffix is *2, and "*12345*004420" fills the first 13 characters.
        assertEquals("tel:800000000,*12345*004420,7946000006*2%23", nextCall());
    }

    /** The call-type switch flips the image, the label colours and the saved call_type. */
    @Test
    public void callTypeSwitchFlips() {
        start("it", 1);
        ImageView toggle = activity.findViewById(R.id.ivCallType);
        TextView callBack = activity.findViewById(R.id.tvCallBack);
        TextView local = activity.findViewById(R.id.tvLocalCall);
        // Starting from type 1, the first click gives 0 and the second gives 1, so the loop checks
        // both states in that order.
        for (int type : new int[]{0, 1}) {
            click(R.id.ivCallType);
            assertEquals(type == 0 ? R.drawable.switch_local : R.drawable.switch_callback, shadowOf(toggle.getDrawable()).getCreatedFromResId());
            assertEquals(color(type == 0 ? R.color.textDark : R.color.textLight), callBack.getCurrentTextColor());
            assertEquals(color(type == 0 ? R.color.textLight : R.color.textDark), local.getCurrentTextColor());
            assertEquals(type, prefs.getInt("call_type", -1));
        }
    }

    /** The help tour opens over the tabs, taps go through pages 0-3 with the hole over each target, close hides it and a new tour starts at 0. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void helpTourGoesThroughItsPages() {
        start("it", 1);
        View overlay = activity.findViewById(R.id.rlHelp);
        ImageView help = overlay.findViewById(R.id.ivHelp);
        click(R.id.tvHelp);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNext).getVisibility());
        int[] pages = {R.id.llHelp1, R.id.llHelp2, R.id.llHelp3, R.id.llHelp4};
        int[] targets = {R.id.ivCallType, R.id.IVtab2, R.id.ivInfo, R.id.ivSettings};
        // Both locations are in window coordinates; subtracting the help image's origin turns the
        // target's position into a pixel position inside the veil bitmap.
        int[] aimed = new int[2], origin = new int[2];
        help.getLocationInWindow(origin);
        for (int page = 0; page < 4; page++) {
            if (page > 0) {
                help.performClick();
                assertEquals(View.GONE, activity.findViewById(pages[page - 1]).getVisibility());
            }
            assertEquals(View.VISIBLE, activity.findViewById(pages[page]).getVisibility());
            View target = activity.findViewById(targets[page]);
            target.getLocationInWindow(aimed);
            Bitmap veil = ((BitmapDrawable) help.getDrawable()).getBitmap();
            // The point at the target's top edge, centred horizontally.
            int x = aimed[0] + target.getWidth() / 2 - origin[0], y = aimed[1] - origin[1];
            // A fully transparent pixel there means the veil has a hole over the current target.
            assertEquals(0, Color.alpha(veil.getPixel(x, y)));
            // The pixel half the bitmap height further on, wrapped with the modulo, must not be
            // fully transparent, so the veil is not clear everywhere.
            assertTrue(Color.alpha(veil.getPixel(x, (y + veil.getHeight() / 2) % veil.getHeight())) > 0);
        }
        // tvNext is hidden on the last page.
        assertEquals(View.GONE, activity.findViewById(R.id.tvNext).getVisibility());
        click(R.id.llClose);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llHelp4).getVisibility());
        // Tapping ivHelp after close shows page 0 again, so closing resets the tour.
        click(R.id.ivHelp);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHelp1).getVisibility());
    }

    /** Each tab swaps in its fragment; only the selected tab's label and icon are coloured; recreated, it keeps the tab. */
    @Test
    public void tabBarSwapsFragmentsAndColoursTheSelectedTab() {
        ActivityController<MainActivity> controller = start("it", 1);
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
        int[] labels = {R.id.TVtab1, R.id.TVtab2, R.id.TVtab3, R.id.TVtab4};
        int[] icons = {R.id.IVtab1, R.id.IVtab2, R.id.IVtab3, R.id.IVtab4};
        Class<?>[] screens = {Home.class, Ricarica.class, Rubrica.class, Recenti.class};
        // assertEquals compares each checked icon's filter with this SRC_ATOP filter, while
        // unchecked icons must have none.
        PorterDuffColorFilter checked = new PorterDuffColorFilter(color(R.color.tabChecked), PorterDuff.Mode.SRC_ATOP);
        // Visits the second, third and fourth tabs and then the first, so each swap starts from a
        // different tab.
        for (int tab : new int[]{1, 2, 3, 0}) {
            click(tabs[tab]);
            assertTrue(screens[tab].isInstance(shown()));
            for (int i = 0; i < 4; i++) {
                assertEquals(color(i == tab ? R.color.tabChecked : R.color.tabUnchecked), ((TextView) activity.findViewById(labels[i])).getCurrentTextColor());
                assertEquals(i == tab ? checked : null, ((ImageView) activity.findViewById(icons[i])).getColorFilter());
            }
        }
        Fragment home = shown();
        click(R.id.tab1);
        // Tapping the tab already shown keeps the same Home instance instead of replacing it.
        assertSame(home, shown());
        click(R.id.tab2);
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation exactly one fragment sits in the container, so restoring did not add a
        // second one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.fragment_container).count());
        assertTrue(shown() instanceof Ricarica);
        assertEquals(color(R.color.tabChecked), ((TextView) activity.findViewById(R.id.TVtab2)).getCurrentTextColor());
        click(R.id.tab1);
        assertTrue(shown() instanceof Home);
    }
}
