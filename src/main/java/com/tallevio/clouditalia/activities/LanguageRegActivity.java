package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * First-start language choice: the same screen as LanguageActivity, which saves the choice and
 * closes; the registration then goes on, in the chosen language.
 */
public class LanguageRegActivity extends LanguageActivity {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Salvo la scelta e chiudo
        super.onItemClick(parent, view, position, id);
        // Passo alla registrazione
        startActivity(new Intent(this, RegistrationActivity.class));
    }

}
