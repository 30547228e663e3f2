/*
 * Shows an eight-row settings menu whose rows open other activities, and reports on Back whether
 * the language changed. onCreate records the language stored in "MyPrefsFile". onResume rebuilds
 * the layout and rows on every return, so language, call mode and account reflect changes made in
 * child screens, and records the language again. onBackPressed compares the two readings to choose
 * the result code.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.adapters.SettingsAdapter;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.dataclasses.SettingsObject;
import com.tallevio.clouditalia.fragments.Home;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    SharedPreferences sharedPreferences;

    /**
     * The language at creation and at the latest resume; they differ only if it was changed while
     * this screen was open.
     */
    String langOnCreate = "";
    String langOnResume = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        langOnCreate = sharedPreferences.getString("language", "it");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The locale is applied and the layout inflated here rather than in onCreate, so returning
        // from the language screen redraws the menu in the new language.
        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_settings);

        // Initialize UI components
        ListView lvSettings = findViewById(R.id.lvSettings);
        TextView tvAccount = findViewById(R.id.tvAccount);
        langOnResume = sharedPreferences.getString("language", "it");

        // Set account text
        String account = sharedPreferences.getString("phone_number", "");
        // The label and phone number are joined directly; with nothing saved only the label shows.
        tvAccount.setText(getResources().getString(R.string.settings_account) + account);

        // Create settings object
        ArrayList<SettingsObject> arrayList = new ArrayList<>();

        // Set options
        String txtOptions[] = {
                getResources().getString(R.string.settings_lingua),
                getResources().getString(R.string.settings_modalita_chiamata),
                getResources().getString(R.string.settings_amico),
                getResources().getString(R.string.settings_condividi_credito),
                getResources().getString(R.string.settings_tariffe),
                getResources().getString(R.string.settings_supporto),
                getResources().getString(R.string.settings_news),
                getResources().getString(R.string.settings_info) };

        // The options, icons and subtexts are parallel arrays. Index i of each describes row i,
        // and the switch in onItemClick relies on this same order.
        Drawable icons[] = {getResources().getDrawable(R.drawable.ico_impostazioni_lingua),
                getResources().getDrawable(R.drawable.ico_impostazioni_modalita_chiamata),
                getResources().getDrawable(R.drawable.ico_impostazioni_dilloamico),
                getResources().getDrawable(R.drawable.ico_impostazioni_share),
                getResources().getDrawable(R.drawable.ico_impostazioni_tariffe),
                getResources().getDrawable(R.drawable.ico_impostazioni_supporto),
                getResources().getDrawable(R.drawable.ico_impostazioni_news),
                getResources().getDrawable(R.drawable.ico_impostazioni_info)
        };

        // Set subtext (only language and call mode have one)
        String txtSubOptions[] = new String[8];

        // Only rows 0 and 1 get a subtext; entries 2 to 7 stay null. Any language other than "it"
        // shows the English label.
        if(sharedPreferences.getString("language", "it").equals("it"))
            txtSubOptions[0] = getResources().getString(R.string.settings_italiano);
        else
            txtSubOptions[0] = getResources().getString(R.string.settings_inglese);

        // A missing call_type counts as callback; any other stored value shows local call.
        if(sharedPreferences.getInt("call_type", Constants.CALL_TYPE_CALLBACK) == Constants.CALL_TYPE_CALLBACK)
            txtSubOptions[1] = getResources().getString(R.string.settings_call_back);
        else
            txtSubOptions[1] = getResources().getString(R.string.settings_local_call);

        // Iterate
        for(int i=0; i<8; i++){
            SettingsObject settingsObject = new SettingsObject(txtOptions[i], icons[i], txtSubOptions[i]);
            arrayList.add(settingsObject);
        }

        // Create adapter
        SettingsAdapter settingsAdapter = new SettingsAdapter(arrayList);
        lvSettings.setAdapter(settingsAdapter);
        lvSettings.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Positions follow the row order built in onResume; a position outside 0 to 7 does
        // nothing.
        switch (position){
            case 0:
                // Call LanguageActivity
                startActivity(new Intent(this, LanguageActivity.class));
                break;
            case 1:
                // Call CallModeActivity
                startActivity(new Intent(this, CallModeActivity.class));
                break;
            case 2:
                // Call ShareActivity
                startActivity(new Intent(this, ShareActivity.class));
                break;
            case 3:
                // Call CondividiCreditoActivity
                startActivity(new Intent(this, CondividiCreditoActivity.class));
                break;
            case 4:
                // Call TariffaActivity
                startActivity(new Intent(this, TariffaActivity.class));
                break;
            case 5:
                // Call SupportoActivity
                startActivity(new Intent(this, SupportoActivity.class));
                break;
            case 6:
                // Call NewsActivity
                startActivity(new Intent(this, NewsActivity.class));
                break;
            case 7:
                // Call InfoActivity
                startActivity(new Intent(this, InfoActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // If the language is unchanged, for example "it" at creation and "it" at the last resume,
        // the result is RESULT_OK. If it became "en", the result is Home.RESULT_CODE_OK.
        if(langOnCreate.equals(langOnResume))
            setResult(RESULT_OK);
        else
            setResult(Home.RESULT_CODE_OK);

        finish();
    }
}
