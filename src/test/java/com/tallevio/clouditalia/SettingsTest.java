/*
 * Checks Home's settings button, each settings row and the screen it opens, with an account for
 * NUMBER set up before every test. Home and Settings are kept as Robolectric controllers. That
 * lets a test pause and resume Settings to reload its rows, and tell whether Home was recreated by
 * comparing instances. Rows are clicked by list position and the next explicit started intent is
 * built into its target activity. Mails and SMS go through a chooser that is unwrapped. Row views
 * are rebuilt from the adapter to read their current title and value.
 */
package com.tallevio.clouditalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallevio.clouditalia.activities.CallModeActivity;
import com.tallevio.clouditalia.activities.InfoActivity;
import com.tallevio.clouditalia.activities.LanguageActivity;
import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.activities.NewsActivity;
import com.tallevio.clouditalia.activities.NewsItemActivity;
import com.tallevio.clouditalia.activities.SettingsActivity;
import com.tallevio.clouditalia.activities.ShareActivity;
import com.tallevio.clouditalia.activities.SupportoActivity;
import com.tallevio.clouditalia.activities.TariffaActivity;
import com.tallevio.clouditalia.fragments.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Home's settings button, the settings rows and the screens they open (share credit is in TopUpShareTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The account every test is set up with; the account line and the support mail must show it.
     */
    private static final String NUMBER = "3203000001";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller because main.get() returns a new instance once Home is recreated, which
     * is how a language change is detected.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;
    /**
     * The intent that opened Settings, needed to hand its result back to Home through
     * receiveResult.
     */
    private Intent settingsIntent;

    /**
     * Runs before every test: sets up NUMBER, opens Home and goes through its settings button, so
     * each test starts on Settings.
     */
    @Before
    public void openSettings() throws Exception {
        TestSupport.activate(context, NUMBER);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settings = settingsFromHome();
    }

    /**
     * Also stores settingsIntent, so calling it again replaces both the Settings controller and
     * its intent.
     */
    private ActivityController<SettingsActivity> settingsFromHome() {
        main.get().findViewById(R.id.ivSettings).performClick();
        settingsIntent = next(main.get());
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
    }

    /**
     * Skips intents without a component. Unlike the registration helper, it returns null when
     * nothing is left.
     */
    private static Intent next(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Positions follow the row order the tests use: 0 language, 1 call mode, 2 share, 4 rates, 5
     * support, 6 news, 7 info.
     */
    private <T extends Activity> T row(int position, Class<T> type) {
        shadowOf((ListView) settings.get().findViewById(R.id.lvSettings)).performItemClick(position);
        Intent intent = next(settings.get());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the very next started intent without skipping, asserts it is a chooser and returns the
     * intent it wraps.
     */
    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view with no recycled view, so it shows the adapter's current data. After
     * a change, Settings is paused and resumed first so the rows reload.
     */
    private View settingsRow(int position) {
        ListView rows = settings.get().findViewById(R.id.lvSettings);
        return rows.getAdapter().getView(position, null, rows);
    }

    private String settingsRow(int position, int id) {
        return text(settingsRow(position), id);
    }

    /**
     * Returns the first CustomDialog or null. It does not idle the looper, so callers idle or
     * await first.
     */
    private static CustomDialog dialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CustomDialog)
                return (CustomDialog) f;
        return null;
    }

    /** Account, eight rows with icons, language and call-mode values; Back recreates Home only after a language change. */
    @Test
    public void settingsRowsAndLanguageResult() {
        // The account line, eight rows each with an icon, and the default values shown for
        // language and call mode.
        assertEquals("Account: " + NUMBER, text(settings.get().getWindow().getDecorView(), R.id.tvAccount));
        assertEquals(8, ((ListView) settings.get().findViewById(R.id.lvSettings)).getAdapter().getCount());
        for (int i = 0; i < 8; i++)
            assertNotNull(((ImageView) settingsRow(i).findViewById(R.id.ivIcon)).getDrawable());
        assertEquals("Lingua", settingsRow(0, R.id.tvTitle));
        assertEquals("Italiano", settingsRow(0, R.id.tvValue));
        assertEquals("Call back", settingsRow(1, R.id.tvValue));
        assertEquals("Info", settingsRow(7, R.id.tvTitle));

        MainActivity home = main.get();
        // Back with no change: the result code is handed to Home, which keeps the same instance.
        settings.get().onBackPressed();
        shadowOf(home).receiveResult(settingsIntent, shadowOf(settings.get()).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(home, main.get());

        // Settings is reopened, since the first one was closed with Back.
        settings = settingsFromHome();
        // Item 1 selects English; pausing and resuming Settings reloads its rows with the new
        // value.
        shadowOf((ListView) row(0, LanguageActivity.class).findViewById(R.id.lLanguage)).performItemClick(1);
        settings.pause().resume();
        assertEquals("English", settingsRow(0, R.id.tvValue));
        settings.get().onBackPressed();
        shadowOf(home).receiveResult(settingsIntent, shadowOf(settings.get()).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // After a language change, the same result recreates Home, and the new Home shows English
        // text.
        assertNotSame(home, main.get());
        assertEquals("Help", text(main.get().getWindow().getDecorView(), R.id.tvHelp));
    }

    /** The language screen saves it (en is saved in settingsRowsAndLanguageResult) and closes. */
    @Test
    public void languageIsSavedAndScreenCloses() {
        // English is saved first, so choosing item 0, Italian, is an actual change.
        context.getSharedPreferences("MyPrefsFile", 0).edit().putString("language", "en").commit();
        LanguageActivity chooser = row(0, LanguageActivity.class);
        shadowOf((ListView) chooser.findViewById(R.id.lLanguage)).performItemClick(0);
        assertEquals("it", context.getSharedPreferences("MyPrefsFile", 0).getString("language", ""));
        assertTrue(chooser.isFinishing());
    }

    /** The call-mode buttons save call_type and the settings row shows it. */
    @Test
    public void callModeButtonsSaveCallType() {
        CallModeActivity mode = row(1, CallModeActivity.class);
        mode.findViewById(R.id.bChiamataLocale).performClick();
        // Local call stores call_type 0, and the row reads Chiamata locale after Settings resumes;
        // callback stores 1.
        assertEquals(0, context.getSharedPreferences("MyPrefsFile", 0).getInt("call_type", -1));
        settings.pause().resume();
        assertEquals("Chiamata locale", settingsRow(1, R.id.tvValue));
        mode.findViewById(R.id.bCallBack).performClick();
        assertEquals(1, context.getSharedPreferences("MyPrefsFile", 0).getInt("call_type", -1));
    }

    /** Tell a friend sends the invite text by SMS and by e-mail. */
    @Test
    public void shareSendsInviteBySmsAndMail() {
        ShareActivity share = row(2, ShareActivity.class);
        String invite = context.getString(R.string.share_testo);
        // Share item 0 is SMS, with the invite as sms_body; item 1 is mail, with the invite text
        // and a subject.
        shadowOf((ListView) share.findViewById(R.id.lvShare)).performItemClick(0);
        Intent sms = chosen(share);
        assertEquals("smsto:", sms.getDataString());
        assertEquals(invite, sms.getStringExtra("sms_body"));
        shadowOf((ListView) share.findViewById(R.id.lvShare)).performItemClick(1);
        Intent mail = chosen(share);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(invite, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(context.getString(R.string.share_oggetto), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The rates screen loads the rates page. */
    @Test
    public void ratesPageLoads() {
        WebView page = row(4, TariffaActivity.class).findViewById(R.id.webview);
        // The rates screen loads a fixed page into its WebView.
        assertEquals("https://www.mvno.example/tariffe", shadowOf(page).getLastLoadedUrl());
    }

    /** Support mail with version, model and number; suggestions mail. */
    @Test
    public void supportMails() {
        SupportoActivity support = row(5, SupportoActivity.class);
        support.findViewById(R.id.tvMailAssistenza).performClick();
        Intent mail = chosen(support);
        assertArrayEquals(new String[]{"assistenza@mvno.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Richiesta di assistenza", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The support body holds the app version and device model, and ends with the account
        // number.
        assertTrue(body, body.contains("Versione app: 6.0.7") && body.contains("Modello: " + Build.MODEL)
                && body.endsWith("Numero: " + NUMBER));
        support.findViewById(R.id.tvMailSuggerimenti).performClick();
        // The suggestions entry mails its own address.
        assertArrayEquals(new String[]{"suggerimenti@mvno.example"}, chosen(support).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The feed is downloaded to swapNews.xml, listed, and a tap opens the item. */
    @Test
    public void newsListAndItem() throws Exception {
        NewsActivity news = row(6, NewsActivity.class);
        ListView list = news.findViewById(R.id.lvNews);
        // The list adapter is not set by the end of setup, so the test waits for it before reading
        // entries.
        TestSupport.await(() -> list.getAdapter() != null);
        // The feed is kept in the cache directory as swapNews.xml and must be RSS.
        assertTrue(Files.readString(new File(news.getCacheDir(), "swapNews.xml").toPath()).contains("<rss"));
        assertEquals(3, list.getAdapter().getCount());
        // Idling lets the ListView lay out its children before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nuove tariffe per l'estero", text(list.getChildAt(0), R.id.tvTitleNews));
        assertEquals("Chiamate verso il Regno Unito a 15 centesimi al minuto.", text(list.getChildAt(0), R.id.tvPreviewNews));
        assertEquals("Condividi il tuo credito", text(list.getChildAt(1), R.id.tvTitleNews));
        shadowOf(list).performItemClick(0);
        // Tapping the first entry opens the item screen with that entry's title and date.
        NewsItemActivity item = Robolectric.buildActivity(NewsItemActivity.class, next(news)).setup().get();
        View screen = item.getWindow().getDecorView();
        assertEquals("Nuove tariffe per l'estero", text(screen, R.id.tvTitleNews));
        assertEquals("16 Dec 2026", text(screen, R.id.tvDateNews));
        WebView page = item.findViewById(R.id.webview);
        // The item body is loaded into the WebView as HTML data, with its markup kept.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("il <b>Regno Unito</b> costano"));
    }

    /** No connection shows the connection dialog; a failed download shows it too, through newsError. */
    @Test
    public void newsErrorDialogs() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored for the second half of the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network, the dialog appears once the looper is idled, with nothing to await.
        NewsActivity offline = row(6, NewsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_connection), dialog(offline).getArguments().getString("text"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back but the connection broken by TestSupport, the same connection
        // message is expected, so the test waits for the dialog.
        TestSupport.withBrokenConnection(() -> {
            NewsActivity failed = row(6, NewsActivity.class);
            TestSupport.await(() -> dialog(failed) != null);
            assertEquals(context.getString(R.string.error_connection), dialog(failed).getArguments().getString("text"));
        });
    }

    /** The info screen shows the version and clickable links. */
    @Test
    public void infoShowsVersionAndLinks() {
        InfoActivity info = row(7, InfoActivity.class);
        // Checks the version line and the three link fields; each link must be tappable and carry
        // exactly one URL.
        assertEquals("Versione 6.0.7", text(info.getWindow().getDecorView(), R.id.tvVersion));
        for (int id : new int[]{R.id.tvSito, R.id.tvCondizioni, R.id.tvPrivacy}) {
            TextView link = info.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            assertEquals(1, link.getUrls().length);
        }
    }
}
