/*
 * Lets the user choose the app language from a two-row list and saves the choice. onCreate applies
 * the currently saved language, then lists Italian and English in that order and registers itself
 * as the row click listener. onItemClick maps the tapped row to a language code, stores it under
 * "language" in the "MyPrefsFile" preferences and closes the screen.
 */
package com.tallevio.clouditalia.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.adapters.LanguageAdapter;
import com.tallevio.clouditalia.commons.Utils;

public class LanguageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aggiorno la risorsa per la lingua scelta
        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_language);

        // Creo due elementi della lista
        ListView lvLanguage = findViewById(R.id.lLanguage);

        // This order fixes the positions that onItemClick maps: row 0 stores "it" and row 1 stores
        // "en".
        String[] items = {getResources().getString(R.string.lang_italiano), getResources().getString(R.string.lang_inglese)};
        LanguageAdapter adapter = new LanguageAdapter(items);
        lvLanguage.setAdapter(adapter);
        // Call back della scelta
        lvLanguage.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Salvo la scelta
        Context context = getApplicationContext();
        SharedPreferences.Editor edit = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        switch (position) {
            case 0:
                // Italiano
                edit.putString("language", "it");
                break;

            case 1:
                // Inglese
                edit.putString("language", "en");
                break;

        }
        // commit writes synchronously, so the choice is saved before finish runs. A position other
        // than 0 or 1 commits an empty edit.
        edit.commit();
        // Chiudo l'activity
        finish();
    }


}
