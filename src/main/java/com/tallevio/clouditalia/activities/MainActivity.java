package com.tallevio.clouditalia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.fragments.Home;
import com.tallevio.clouditalia.fragments.Recenti;
import com.tallevio.clouditalia.fragments.Ricarica;
import com.tallevio.clouditalia.fragments.Rubrica;
import com.tallevio.clouditalia.fragments.WebViewPage;

/**
 * Host screen. Tabs 1 to 4 swap fragments in fragment_container (1 Home, 2 Ricarica, 3 Rubrica, 4
 * Recenti); selectedTab starts at 1 to match the Home fragment and the IVTab1 tint set in
 * onCreate. An overlay help tour highlights one target per page, with currentPage running 0 to 3
 * and reset to 0 when the help is closed.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, Rubrica.RubricaCallback,
        Recenti.RecentiCallback, Ricarica.RicaricaCallback, Home.HomeCallback {

    // Dati di Servizio
    int selectedTab = 1;

    // Layout tab
    ImageView IVTab1;
    ImageView IVTab2;
    ImageView IVTab3;
    ImageView IVTab4;
    TextView TVTab1;
    TextView TVTab2;
    TextView TVTab3;
    TextView TVTab4;

    // Help
    ImageView ivHelp;
    RelativeLayout rlHelp;
    // Pezzi dell'help
    LinearLayout llHelp1;
    LinearLayout llHelp2;
    LinearLayout llHelp3;
    LinearLayout llHelp4;

    // Roba per help
    int deviceWidth = 0;
    int deviceHeight = 0;
    int holeRadius = 0;
    Bitmap bitmap = null;
    Canvas canvas = null;

    // Dati di servizio
    int currentPage = 0;

    // Locazioni per disegnare l'help
    int[] arrayLocation = new int[12];

    // Mi serve per andare in schermate aggiuntive
    TextView tvNext;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale and registration check run before setContentView. Every registration branch
        // starts another activity and calls finish().
        Utils.updateLocaleResources(this);
        // Verifico se sono nella fase di registrazione
        startRegistrationPhase();

        setContentView(R.layout.activity_main);

        // Prendo tutti gli elementi del layout
        LinearLayout tab1 = findViewById(R.id.tab1);
        LinearLayout tab2 = findViewById(R.id.tab2);
        LinearLayout tab3 = findViewById(R.id.tab3);
        LinearLayout tab4 = findViewById(R.id.tab4);

        IVTab1 = findViewById(R.id.IVtab1);
        // Setto il colore della tab selezionata
        IVTab1.setColorFilter(ContextCompat.getColor(this, R.color.tabChecked));
        IVTab2 = findViewById(R.id.IVtab2);
        IVTab3 = findViewById(R.id.IVtab3);
        IVTab4 = findViewById(R.id.IVtab4);
        TVTab1 = findViewById(R.id.TVtab1);
        TVTab2 = findViewById(R.id.TVtab2);
        TVTab3 = findViewById(R.id.TVtab3);
        TVTab4 = findViewById(R.id.TVtab4);

        // Setto i click
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);

        // Help
        rlHelp = findViewById(R.id.rlHelp);
        ivHelp = findViewById(R.id.ivHelp);
        ivHelp.setOnClickListener(this);
        LinearLayout llClose = findViewById(R.id.llClose);
        llClose.setOnClickListener(this);
        tvNext = findViewById(R.id.tvNext);

        // Pezzi dell'HELP
        llHelp1 = findViewById(R.id.llHelp1);
        llHelp2 = findViewById(R.id.llHelp2);
        llHelp3 = findViewById(R.id.llHelp3);
        llHelp4 = findViewById(R.id.llHelp4);

        // Dati per l'help
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        deviceWidth = size.x;
        deviceHeight = size.y;
        // 50 dp, e.g. at 480 dpi this is 150 px.
        holeRadius = Math.round(convertDpToPixel(50, this));
        // Full-screen bitmap reused by every drawHelpPage call; transparent until the first draw.
        bitmap = Bitmap.createBitmap(deviceWidth, deviceHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bitmap);

        // Faccio partire il fragment, unless one was restored with the activity (e.g. on rotation):
        // then the tab saved with it is selected again
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, Home.newInstance("", ""))
                    .commit();
        } else {
            changeFragment(savedInstanceState.getInt("selectedTab", 1), null, null);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
    }

    public void startRegistrationPhase() {
        // Verifico il flag e se è false mando verso l'activity di registrazione
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String language = settings.getString("language", "");
        String phoneNumber = settings.getString("phone_number", "");
        boolean flag = settings.getBoolean("app_registered_activated", false);

        // The order of the checks decides the screen: migrated install without activation first,
        // then missing language, then missing phone number, then missing activation. If all pass,
        // this activity stays.
        if (Utils.appWasInstalled(MainActivity.this) && !flag) {
            // Migrato da vecchia app
            Intent intent = new Intent(this, RegistrationOldAppActivity.class);
            startActivity(intent);
            finish();

        } else if (language.equals("")) {
            // Devo scegliere la lingua
            Intent intent = new Intent(this, LanguageRegActivity.class);
            startActivity(intent);
            finish();
        } else if (phoneNumber.equals("")) {
            // Devo inserire numero di cellulare e dati
            Intent intent = new Intent(this, RegistrationActivity.class);
            startActivity(intent);
            finish();
        } else if (!flag) {
            // Activity di conferma codice se non ho mai effettuato la verifica codice
            Intent intent = new Intent(this, ValidationActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // Devo gestire il click sulle varie Tab
    // Anche se cambio con le sottoactivities devo cambiare la grafica della tab
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab1:
                // Tab 1 passes empty strings, the other tabs pass null.
                changeFragment(1, "", "");
                break;
            case R.id.tab2:
                changeFragment(2, null, null);
                break;
            case R.id.tab3:
                changeFragment(3, null, null);
                break;
            case R.id.tab4:
                changeFragment(4, null, null);
                break;
            case R.id.llClose:
                // Only the layout of the page being closed needs hiding, since drawHelpPage
                // already hid the earlier ones.
                rlHelp.setVisibility(View.GONE);
                // Chiudo tutti gli altri caso che sia uno qualsiasi
                switch (currentPage) {
                    case 0:
                        llHelp1.setVisibility(View.GONE);
                        break;

                    case 1:
                        llHelp2.setVisibility(View.GONE);
                        break;

                    case 2:
                        llHelp3.setVisibility(View.GONE);
                        break;

                    case 3:
                        llHelp4.setVisibility(View.GONE);
                        break;
                }


                currentPage = 0;

                break;

            case R.id.ivHelp:
                // Each tap advances one page, with the hole centred at left x plus half width of
                // the next target. Page 3 has no case, so further taps do nothing.
                switch (currentPage) {
                    case 0:
                        // Faccio partire il giro se sono in zero
                        currentPage = 1;
                        // Disegno il secondo cerchio
                        drawHelpPage(1, arrayLocation[3] + arrayLocation[5], arrayLocation[4]);
                        break;

                    case 1:
                        // Faccio partire il giro se sono in 1
                        currentPage = 2;
                        drawHelpPage(2, arrayLocation[6] + arrayLocation[8], arrayLocation[7]);
                        break;

                    case 2:
                        // Faccio partire il giro se sono in 2
                        currentPage = 3;
                        drawHelpPage(3, arrayLocation[9] + arrayLocation[11], arrayLocation[10]);
                        break;
                }

                break;
        }
    }

    public void changeFragment(int newTab, String param1, String param2) {
        // Faccio partire il cambio di fragments di conseguenza

        if (newTab != selectedTab) {
            // Reached only when the tab changes, so tapping the selected tab never recreates its
            // fragment.
            deselectCurrentTab();
            selectTab(newTab, param1, param2);
        }

    }

    public void deselectCurrentTab() {
        switch (selectedTab) {
            case 1:
                TVTab1.setTextColor(getResources().getColor(R.color.tabUnchecked));
                IVTab1.clearColorFilter();
                break;

            case 2:
                TVTab2.setTextColor(getResources().getColor(R.color.tabUnchecked));
                IVTab2.clearColorFilter();
                break;

            case 3:
                TVTab3.setTextColor(getResources().getColor(R.color.tabUnchecked));
                IVTab3.clearColorFilter();
                break;

            case 4:
                TVTab4.setTextColor(getResources().getColor(R.color.tabUnchecked));
                IVTab4.clearColorFilter();
                break;
        }
    }

    public void selectTab(int newTab, String param1, String param2) {
        // Faccio partire il nuovo fragment
        FragmentManager fm = getSupportFragmentManager();
        // The whole back stack is popped before replacing. Pages stacked by openNewPage are
        // dropped, so Back cannot return to another tab's web page.
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Tolgo il back stack perchè cambio lista completamente non come con le pagine web
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        switch (newTab) {
            case 1:
                selectedTab = 1;
                TVTab1.setTextColor(getResources().getColor(R.color.tabChecked));
                IVTab1.setColorFilter(ContextCompat.getColor(this, R.color.tabChecked));
                // Passo i due parametri come argomenti
                fragmentTransaction.replace(R.id.fragment_container, Home.newInstance(param1, param2));
                break;

            case 2:
                selectedTab = 2;
                TVTab2.setTextColor(getResources().getColor(R.color.tabChecked));
                IVTab2.setColorFilter(ContextCompat.getColor(this, R.color.tabChecked));
                fragmentTransaction.replace(R.id.fragment_container, new Ricarica());
                break;

            case 3:
                selectedTab = 3;
                TVTab3.setTextColor(getResources().getColor(R.color.tabChecked));
                IVTab3.setColorFilter(ContextCompat.getColor(this, R.color.tabChecked));
                fragmentTransaction.replace(R.id.fragment_container, new Rubrica());
                break;

            case 4:
                selectedTab = 4;
                TVTab4.setTextColor(getResources().getColor(R.color.tabChecked));
                IVTab4.setColorFilter(ContextCompat.getColor(this, R.color.tabChecked));
                fragmentTransaction.replace(R.id.fragment_container, new Recenti());
                break;
        }
        fragmentTransaction.commit();

    }

    // Callback per il cambio tab da altri fragment
    @Override
    public void returnHomeRubrica(String param1, String param2) {
        changeFragment(1, param1, param2);
    }



    @Override
    public void returnHomeRecenti(String param1, String param2) {
        changeFragment(1, param1, param2);
    }

    // Mostro una webview
    @Override
    public void openNewPage(int newPage) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Start di una nuova pagina
        transaction.replace(R.id.fragment_container, WebViewPage.newInstance(newPage));
        // Back returns to the previous fragment until selectTab clears these entries.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Roba per l'help

    @Override
    public void showHelp(int[] location) {
        // Inizializzo tutto e mostro la parte dell'help con il primissimo pezzettino
        rlHelp.setVisibility(View.VISIBLE);
        // The array holds triples per target: [3k] left x, [3k+1] y, [3k+2] half width, for k from
        // 0 to 3. This assignment aliases the caller's array, so the writes to 3 to 5 below change
        // it too. The caller must fill 0 to 2 and 6 to 11, with a length of at least 12.
        arrayLocation = location;
        // Prendo locazione del secondo elemento
        int location2[] = new int[2];
        IVTab2.getLocationInWindow(location2);
        arrayLocation[3] = location2[0];
        arrayLocation[4] = location2[1];
        // Integer division happens before Math.round, so odd widths round down, e.g. 75 gives 37.
        arrayLocation[5] = Math.round(IVTab2.getWidth() / 2);

        int centerX = arrayLocation[0] + arrayLocation[2];
        int centerY = arrayLocation[1];
        drawHelpPage(currentPage, centerX, centerY);
    }

    /**
     * Redraws from a cleared bitmap each time, so the previous page's hole does not remain. The
     * parameter shadows the field currentPage.
     */
    public void drawHelpPage(int currentPage, int centerX, int centerY) {

        // Clear graphics for re-drawing
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Add background color to canvas;
        canvas.drawColor(ContextCompat.getColor(this, R.color.backgroundHelp));
        // Instantiate the paint object
        Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Set paint's color and position
        hole.setStyle(Paint.Style.FILL);
        // With the CLEAR mode set below, the circle's pixels become transparent, leaving a hole in
        // the tinted overlay; the white colour has no visible effect.
        hole.setColor(Color.WHITE);
        // This sets pixels that are overlapped by our paint
        hole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Draw circle
        canvas.drawCircle(centerX, centerY, holeRadius, hole);

        // Add drawn canvas to UI
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Each page hides the previous page's layout. The next label shows on page 0 and is hidden
        // on the last page.
        ivHelp.setImageBitmap(bitmap);

        // Ora visualizzo la lista corrispondente e via dicendo
        switch(currentPage) {
            case 0:
                llHelp1.setVisibility(View.VISIBLE);
                tvNext.setVisibility(View.VISIBLE);
                break;

            case 1:
                llHelp1.setVisibility(View.GONE);
                llHelp2.setVisibility(View.VISIBLE);
                break;

            case 2:
                llHelp2.setVisibility(View.GONE);
                llHelp3.setVisibility(View.VISIBLE);
                break;

            case 3:
                llHelp3.setVisibility(View.GONE);
                llHelp4.setVisibility(View.VISIBLE);
                tvNext.setVisibility(View.GONE);
                break;
        }



    }

    // Mi serve per la dimensione del dispositivo touch
    public float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where 1 dp equals 1 px.
        return dp * (metrics.densityDpi / 160f);
    }

}
