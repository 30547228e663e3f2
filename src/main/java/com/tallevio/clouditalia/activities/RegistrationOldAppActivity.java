/*
 * Moves registration data from the default shared preferences into "MyPrefsFile" through two
 * chained network calls. onCreate loads the stored values and starts AccountTask. accountOK keeps
 * numeroSimfonia and starts AssociationTask. associationOK writes the values plus a registered
 * flag, then opens the tutorial. Each failure callback shows a dialog, and the chain stops there.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.web.AccountTask;
import com.tallevio.clouditalia.web.AssociationTask;

public class RegistrationOldAppActivity extends AppCompatActivity implements AccountTask.AccountCallback, AssociationTask.AssociationCallback {

    /**
     * Loaded from the default preferences in onCreate, except numeroSimfonia, which is set only in
     * accountOK. pinNumber may be overwritten there before association.
     */
    String phoneNumber;
    String pinNumber;
    String numeroSimfonia;
    String activateCode;
    String idLanguage;
    String emailOptional;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_registration_old_app);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activateCode = prefs.getString("activateCode","");
        phoneNumber = prefs.getString("phoneNumber", "");
        idLanguage = prefs.getString("idLanguage", "");

        // Missing keys default to empty strings and are sent to the tasks unchanged.
        emailOptional = prefs.getString("emailOptional", "");

        pinNumber = prefs.getString("pinNumber","");

        if(Utils.isConnected(this))
            new AccountTask(this, phoneNumber, activateCode, emailOptional).execute();
        else
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void accountError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void accountKO(String msgError) {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", msgError);
    }

    @Override
    public void accountOK(String numeroSimfonia) {

        // Connectivity is checked again because the second request starts only after the first one
        // answers.
        if(Utils.isConnected(this)){

            this.numeroSimfonia = numeroSimfonia;

            // An empty pin, or one equal to numeroSimfonia, is replaced by the fixed value below
            // before association.
            if(this.pinNumber.equals("") || this.pinNumber.equals(this.numeroSimfonia))
                this.pinNumber = "000000000000";

            new AssociationTask(this, phoneNumber, activateCode, this.pinNumber).execute();

        }else{
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }
    }

    @Override
    public void associationError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void associationKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void associationOK() {

        // Language id "1" or a missing id maps to "it"; any other id maps to "en". This is the
        // "language" key that SettingsActivity reads.
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();

        // Language
        if(idLanguage.equals("1") || idLanguage.equals(""))
            sharedPreferencesEditor.putString("language", "it");
        else
            sharedPreferencesEditor.putString("language", "en");

        // Phone number
        sharedPreferencesEditor.putString("phone_number", phoneNumber);

        // Email
        sharedPreferencesEditor.putString("email", emailOptional);

        // Activation code
        sharedPreferencesEditor.putString("activation_code", activateCode);

        // Numero simfonia
        sharedPreferencesEditor.putString("numero_simfonia", numeroSimfonia);

        // App registered flag
        sharedPreferencesEditor.putBoolean("app_registered_activated", true);

        // commit writes synchronously, so every value, including the registered flag, is stored
        // before the tutorial starts.
        sharedPreferencesEditor.commit();

        // Call next activity
        Intent intent = new Intent(this, TutorialActivity.class);
        // appWasInstalled decides which of the two tutorials is shown.
        if(Utils.appWasInstalled(this))
            intent.putExtra("tutorial_type", Constants.APP_OLD_CLIENT);
        else
            intent.putExtra("tutorial_type", Constants.APP_NEW_CLIENT);
        startActivity(intent);

        // Finishing keeps this screen off the back stack once migration succeeds.
        finish();
    }
}
