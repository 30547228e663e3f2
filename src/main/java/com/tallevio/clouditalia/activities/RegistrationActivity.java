/*
 * Collects a phone number, an optional email and privacy consent, checks them, and starts a
 * RegistrationTask for the phone number. A failed check is shown inside the field itself: its text
 * is replaced by a message in the error color. A flag per field records this, so the next click or
 * focus on that field clears the message before typing. registrationOK saves phone and email to
 * "MyPrefsFile" and replaces this screen with the SMS screen. The other callbacks show dialogs.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.web.RegistrationTask;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener, RegistrationTask.RegistrationCallback {

    /**
     * Each flag is true only while its field shows an error message instead of user input.
     * hideError clears the text only when the flag is set, so real input is not wiped.
     */
    boolean errorNumberVisible = false;
    boolean errorEmailVisible = false;

    EditText etPhoneNumber;
    EditText etEmail;
    Button bAttiva;
    CheckBox cbPrivacy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_registration);

        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        etPhoneNumber.setOnClickListener(this);
        etPhoneNumber.setOnFocusChangeListener(this);

        etEmail = findViewById(R.id.etEmail);
        etEmail.setOnClickListener(this);
        etEmail.setOnFocusChangeListener(this);

        bAttiva = findViewById(R.id.bAttiva);
        bAttiva.setOnClickListener(this);

        cbPrivacy = findViewById(R.id.cbPrivacy);

        TextView tvPrivacy = findViewById(R.id.tvPrivacy);
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.etEmail:
                hideError(R.id.etEmail, etEmail);
                break;
            case R.id.etPhoneNumber:
                hideError(R.id.etPhoneNumber, etPhoneNumber);
                break;
            case R.id.bAttiva:

                hideKeyboards();

                // When connected, the checks run in order: length, leading "3", email, privacy.
                // Only the first failure is reported. For example, "3201234567" passes both phone
                // checks (10 characters, starts with 3), while "0612345678" fails only the prefix
                // check and gets the same message.
                if(Utils.isConnected(this)){
                    if (!checkLengthNumber())
                        showError(R.id.etPhoneNumber, etPhoneNumber, getResources().getString(R.string.error_phone_number));
                    else if(!checkNumberFormat())
                        showError(R.id.etPhoneNumber, etPhoneNumber, getResources().getString(R.string.error_phone_number));
                    else if (!checkEmail())
                        showError(R.id.etEmail, etEmail, getResources().getString(R.string.error_email_not_valid));
                    else if(!checkPrivacy())
                        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_privacy));
                    else
                        new RegistrationTask(this, etPhoneNumber.getText().toString()).execute();
                }else{
                    // When offline no check runs at all; only the connection dialog is shown.
                    Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
                }

                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus clears a shown error just as a click does; losing focus changes nothing.
        switch (v.getId()) {
            case R.id.etEmail:
                if(hasFocus)
                    hideError(R.id.etEmail, etEmail);
                break;
            case R.id.etPhoneNumber:
                if(hasFocus)
                    hideError(R.id.etPhoneNumber, etPhoneNumber);
                break;
        }
    }

    private boolean checkLengthNumber(){
        // Counts characters, not digits, so any input of nine or more characters passes.
        return etPhoneNumber.getText().toString().length() >= 9;
    }

    private boolean checkNumberFormat(){
        // Check prefix
        String number = etPhoneNumber.getText().toString();
        // Only the first character is examined; the rest of the number is not checked here.
        return number.startsWith("3");
    }

    private boolean checkEmail(){
        String email = etEmail.getText().toString();

        // An empty email is accepted because the field is optional. Any other text must fully
        // match Android's EMAIL_ADDRESS pattern.
        if(email.matches(""))
            return true;
        else
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean checkPrivacy(){
        return cbPrivacy.isChecked();
    }

    /**
     * Writes the message into the field and raises that field's flag; any other id is ignored.
     */
    private void showError(int id, EditText editText, String message){

        switch (id){
            case R.id.etPhoneNumber:
                errorNumberVisible = true;
                editText.setTextColor(getResources().getColor(R.color.textError));
                editText.setText(message);
                break;
            case R.id.etEmail:
                errorEmailVisible = true;
                editText.setTextColor(getResources().getColor(R.color.textError));
                editText.setText(message);
                break;
        }
    }

    /**
     * Does nothing unless the field's flag is set, then restores the normal color and empties the
     * field.
     */
    private void hideError(int id, EditText editText){

        switch (id){
            case R.id.etPhoneNumber:
                if (errorNumberVisible){
                    errorNumberVisible = false;
                    editText.setTextColor(getResources().getColor(R.color.textDark));
                    editText.setText("");
                }
                break;
            case R.id.etEmail:
                if (errorEmailVisible) {
                    errorEmailVisible = false;
                    editText.setTextColor(getResources().getColor(R.color.textDark));
                    editText.setText("");
                }
                break;
        }
    }

    @Override
    public void registrationError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void registrationKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void registrationOK() {

        // Save preferences
        SharedPreferences.Editor sharedPreferencesEditor = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        // The fields are read at callback time, so they hold what was sent unless edited while the
        // task ran.
        sharedPreferencesEditor.putString("phone_number", etPhoneNumber.getText().toString());
        sharedPreferencesEditor.putString("email", etEmail.getText().toString());
        // commit writes synchronously, so the values are stored before the next activity starts.
        sharedPreferencesEditor.commit();

        // Call activity
        startActivity(new Intent(this, smsSentActivity.class));
        // Finishing removes registration from the back stack, so Back from the SMS screen does not
        // return here.
        finish();
    }

    private void hideKeyboards() {

        // Hides the soft keyboard for the windows of both fields before any dialog or error
        // appears.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
    }
}
