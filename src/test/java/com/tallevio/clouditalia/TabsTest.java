/*
 * Exercises MainActivity's tabs with no active network and an activated Italian user already
 * written to preferences. Tests click views, then drain the main looper so that posted fragment
 * transactions and results land before the asserts. Started intents are read from the activity's
 * shadow queue. Permission and picker answers are fed back through receiveResult, and the Contacts
 * provider serves the picked phone row. Recent calls are written through RecentiDataSource before
 * launch and read back after a delete.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.adapters.RecentiAdapter;
import com.tallevio.clouditalia.dataclasses.RecentiObject;
import com.tallevio.clouditalia.db.RecentiDataSource;
import com.tallevio.clouditalia.fragments.DeleteFragment;
import com.tallevio.clouditalia.fragments.Home;
import com.tallevio.clouditalia.fragments.Ricarica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Offline: Ricarica web pages, Rubrica contact picker, Recenti list. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the application context, which the launched activity also runs in; recentCalls
     * opens it only around each write or read.
     */
    private final RecentiDataSource db = new RecentiDataSource(context);
    private MainActivity activity;

    /** The contacts app's part: every query answers with one phone row. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Column names match the Phone constants, so a caller asking for any of them by name
            // finds it; the projection, selection and order arguments are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER});
            // Row id 7 matches the id that picksAContact appends to Phone.CONTENT_URI as the
            // picker's result.
            cursor.addRow(new Object[]{7, "k7", "Anna Bianchi", "320 400 0011"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void offline() {
        // A null active network makes ConnectivityManager report no connection for every test in
        // this class.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Writes the activated-user state, so launch() lands on Home instead of a registration
        // screen, as StartTest's last step shows.
        context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("language", "it")
                .putString("phone_number", "3204000010").putString("activation_code", "1234")
                .putString("numero_simfonia", "12345").putBoolean("app_registered_activated", true).commit();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void idle() {
        // idle() runs every task already due on the main looper but none that are delayed;
        // loadedThenFinished uses idleFor for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(View view) {
        view.performClick();
        idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String typed() {
        return ((TextView) activity.findViewById(R.id.tvNumberTyped)).getText().toString();
    }

    private String loadedThenFinished() {
        WebView web = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        String loaded = shadow.getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so the page-finished callback is fired by hand with
        // the loaded URL; anything the client loads in response becomes the new last-loaded URL.
        shadow.getWebViewClient().onPageFinished(web, loaded);
        // The clock moves 500 ms so that delayed work posted from onPageFinished runs. The result
        // pairs the first URL with the URL after the callback: the info page gives the info URL
        // twice (no follow-up load), and the buy page gives its URL and then a javascript login
        // call with the number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return loaded + " " + shadow.getLastLoadedUrl();
    }

    private void back() {
        // Going through the dispatcher runs any enabled back callbacks first, the same path a real
        // Back press takes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown() instanceof Ricarica);
    }

    private Intent next(String action) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Skips every intent with a different action, for example component starts, so the order
        // in which starts were queued does not matter.
        while (!action.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private void answerContactsRequest(int result) {
        Intent request = next(PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
        // Robolectric delivers a permission answer as an activity result: RESULT_OK carrying the
        // asked names and a matching results array, which the activity passes on as a permission
        // result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    private void pick(int result, Intent data) {
        Intent picker = next(Intent.ACTION_PICK);
        assertEquals(Phone.CONTENT_TYPE, picker.getType());
        // The cancel case passes RESULT_CANCELED with null data; in both cases the app is expected
        // to switch to Home.
        shadowOf(activity).receiveResult(picker, result, data);
        idle();
        assertTrue(shown() instanceof Home);
    }

    private static String row(View view) {
        return ((TextView) view.findViewById(R.id.tvContactName)).getText() + "|"
                + ((TextView) view.findViewById(R.id.tvContactNumber)).getText() + "|" + ((TextView) view.findViewById(R.id.tvDate)).getText();
    }

    /** Ricarica's info page, and the buy page that then logs in with the number; Back returns to Ricarica. */
    @Test
    public void topUpWebPages() {
        launch();
        tap(activity.findViewById(R.id.tab2));
        tap(shown().getView().findViewById(R.id.ivInfo));
        String info = activity.getString(R.string.ricarica_info_url);
        assertEquals(info + " " + info, loadedThenFinished());
        back();
        tap(shown().getView().findViewById(R.id.bAcquista));
        assertEquals(activity.getString(R.string.ricarica_credito_url) + " javascript:mobileLogin(3204000010)", loadedThenFinished());
        back();
    }

    /** Rubrica asks READ_CONTACTS, opens the phone picker; the picked contact reaches Home, cancel returns it empty. */
    @Test
    public void picksAContact() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        launch();
        // The launch already asks for READ_CONTACTS once; denying that request here takes it off
        // the queue before the Rubrica tab asks again.
        answerContactsRequest(PackageManager.PERMISSION_DENIED);
        tap(activity.findViewById(R.id.tab3));
        // The grant is set on the shadow application as well, because any later permission check
        // reads the shadow's grants, not the results array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        answerContactsRequest(PackageManager.PERMISSION_GRANTED);
        // The URI ends in id 7, the provider's single row; its number must reach the typed field
        // and its name Home's contactName argument.
        pick(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
        assertEquals("320 400 0011", typed());
        assertEquals("Anna Bianchi", shown().getArguments().getString("contactName"));
        tap(activity.findViewById(R.id.tab3));
        // A cancel still lands on Home, but with nothing typed.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals("", typed());
    }

    /** Recenti lists calls newest first; long press and yes deletes a row from list and database; a tap fills Home. */
    @Test
    public void recentCalls() {
        db.open();
        // The later call is inserted second; since the list is expected newest first, it appears
        // at position 0.
        db.addRecent("Anna Bianchi", "3204000012", "01/03/2026", "10:00:00");
        db.addRecent("Sconosciuto", "3204000013", "02/03/2026", "11:00:00");
        db.close();
        launch();
        tap(activity.findViewById(R.id.tab4));
        ListView list = activity.findViewById(R.id.lvRecenti);
        assertEquals("Sconosciuto|3204000013|02/03/2026", row(list.getChildAt(0)));
        assertEquals("Anna Bianchi|3204000012|01/03/2026", row(list.getChildAt(1)));
        // Long-pressing position 1, the older call, is expected to show a DeleteFragment, which
        // the next line finds among the activity's fragments.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        idle();
        Fragment ask = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DeleteFragment).findFirst().get();
        // Only the positive button deletes; afterwards both the adapter and the database must hold
        // the one remaining row.
        tap(((AlertDialog) ((DeleteFragment) ask).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, list.getAdapter().getCount());
        db.open();
        List<RecentiObject> stored = db.getAllRecents();
        db.close();
        assertEquals(1, stored.size());
        assertEquals("3204000013", stored.get(0).getPhoneNumber());
        // After the delete, index 0 is the remaining call; tapping it opens Home with its number
        // typed and an empty contactName, even though a name was stored.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(shown() instanceof Home);
        assertEquals("3204000013", typed());
        assertEquals("", shown().getArguments().getString("contactName"));
    }

    /** The unknown-name label stored in either language shows in the current one; real names as stored. */
    @Test
    public void unknownNameShownInCurrentLanguage() {
        ArrayList<RecentiObject> rows = new ArrayList<>();
        for (String name : new String[]{"Sconosciuto", "Unknown", "Anna Bianchi"}) {
            rows.add(new RecentiObject());
            rows.get(rows.size() - 1).setFullName(name);
        }
        for (String lang : new String[]{"it", "en"}) {
            // The adapter is given a language code; rows 0 and 1 hold the unknown-name label in
            // Italian and in English.
            RecentiAdapter adapter = new RecentiAdapter(rows, lang);
            for (int i = 0; i < 3; i++) {
                // A null convertView makes every row inflate fresh, and a bare FrameLayout is
                // enough as the parent.
                TextView name = adapter.getView(i, null, new FrameLayout(context)).findViewById(R.id.tvContactName);
                // Index 2 must show unchanged. Indexes 0 and 1 must both show the label for lang;
                // for example, a stored Unknown shown with "it" reads Sconosciuto.
                assertEquals(i == 2 ? "Anna Bianchi" : lang.equals("it") ? "Sconosciuto" : "Unknown", name.getText().toString());
            }
        }
    }
}
