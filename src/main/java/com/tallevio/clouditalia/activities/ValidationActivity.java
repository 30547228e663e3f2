/*
 * Drives the last step of sign-up. The user types a four-character code, which is echoed with
 * spaces and underscore placeholders, and tapping verify starts a chain of network tasks:
 * validation, account, association, then notification. Each task reports back through a callback
 * here, and each success callback re-checks connectivity before starting the next task. A failure
 * callback only shows a dialog, so the chain stops and verify must be tapped again. Only after
 * notification succeeds are the code, the account number and the activated flag written to
 * preferences and the tutorial opened. Resending the SMS is rate-limited with two timestamps
 * shared with smsSentActivity in the same preferences file.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.web.AccountTask;
import com.tallevio.clouditalia.web.AssociationTask;
import com.tallevio.clouditalia.web.NotificationTask;
import com.tallevio.clouditalia.web.RegistrationTask;
import com.tallevio.clouditalia.web.ValidationTask;

import java.util.Calendar;

/**
 * Validates the activation code received by SMS, then runs the account,
 * association and notification requests in sequence and marks the app as
 * registered and activated.
 */
public class ValidationActivity extends AppCompatActivity implements
        View.OnClickListener, ValidationTask.ValidationCallback, AccountTask.AccountCallback,
        AssociationTask.AssociationCallback, RegistrationTask.RegistrationCallback,
        NotificationTask.NotificationCallback {

    TextView tvActivationCode;
    EditText etActivationCode;
    /**
     * phoneNumber and email are loaded in onCreate from preferences, default to an empty string
     * when the key is absent, and are sent unchanged to every task.
     */
    String phoneNumber = "";
    String email = "";
    /**
     * Set by accountOK and persisted only in notificationOK; it stays empty until the account step
     * succeeds while online.
     */
    String numeroSimfonia = "";
    /**
     * Read once in onCreate and passed only to NotificationTask, even if empty.
     */
    String token = "";
    /**
     * The code that was sent for validation; the later steps use it, whatever the field holds by then.
     */
    String activationCode = "";

    /**
     * Both refer to the "MyPrefsFile" preferences; the editor is created once in onCreate and
     * reused by every commit in this activity, so neither is usable before onCreate.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_validation);

        tvActivationCode = findViewById(R.id.tvActivationCode);
        tvActivationCode.setOnClickListener(this);
        etActivationCode = findViewById(R.id.etActivationCode);

        etActivationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // show the typed digits spaced out, with "_" for the missing ones
                String res = "";
                // The lookahead (?!^) splits between every pair of characters but not before the
                // first, so "123" gives ["1","2","3"], while an empty text gives one empty string
                // and so res stays "".
                String[] split = s.toString().split("(?!^)");
                for (int i = 0; i < split.length; i++) {
                    if (i == 0)
                        res += split[i];
                    else
                        res += " " + split[i];
                }
                // Joining n characters gives length 2n-1, so 1, 3 and 5 mean one, two and three
                // characters. For example "12" becomes "1 2" (length 3) and is padded to "1 2 _
                // _". Four characters give length 7, which hits no case and is shown without
                // placeholders, as are longer texts.
                int len = res.length();
                switch (len) {
                    case 0:
                        res = "_ _ _ _";
                        break;
                    case 1:
                        res += " _ _ _";
                        break;
                    case 3:
                        res += " _ _";
                        break;
                    case 5:
                        res += " _";
                        break;
                }
                tvActivationCode.setText(res);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button bVerifica = findViewById(R.id.bVerifica);
        Button bSendAgain = findViewById(R.id.bSendAgain);
        bVerifica.setOnClickListener(this);
        bSendAgain.setOnClickListener(this);

        sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        phoneNumber = sharedPreferences.getString("phone_number", "");
        email = sharedPreferences.getString("email", "");
        token = sharedPreferences.getString("token", "");

        editor = sharedPreferences.edit();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the spaced display asks for the soft keyboard on etActivationCode, whose
            // text the display mirrors.
            case R.id.tvActivationCode:
                openKeyboard();
                break;
            case R.id.bVerifica:

                // The keyboard is hidden first, whatever the outcome of the checks below.
                hideKeyboards();
                // first of all, check if there is Internet connection
                if (Utils.isConnected(this)) {
                    // check if activation code length is fine
                    if (checkCodeLength()) {

                        // start chain
                        activationCode = etActivationCode.getText().toString();
                        new ValidationTask(this, phoneNumber, activationCode)
                                .execute();

                    } else {
                        // Reached for any length other than four, including an empty field.
                        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_wrong_code));
                    }
                } else {
                    Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
                }
                break;
            // isSendAgainAllowed records the attempt before RegistrationTask runs, so a request
            // that later fails still uses up a slot.
            case R.id.bSendAgain:
                // first of all, check if there is Internet connection
                if (Utils.isConnected(this)) {
                    // check if sending again is allowed
                    if (isSendAgainAllowed())
                        new RegistrationTask(this, phoneNumber).execute();
                } else {
                    Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
                }
                break;
        }
    }

    /**
     * SHOW_IMPLICIT is a request rather than a forced show, and the input method may decline it.
     */
    public void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(etActivationCode, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboards() {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etActivationCode.getWindowToken(), 0);
    }

    /**
     * Only the length is checked: any four characters pass, and digits are not enforced here.
     */
    private boolean checkCodeLength() {
        if (etActivationCode.getText().toString().length() == 4)
            return true;
        else
            return false;
    }

    /**
     * Allows at most two resends in any 60-second span by keeping the last two allowed times in
     * preferences. A zero stamp means an empty slot, so while a slot is zero the call passes and
     * fills it, slot 1 first. After that a call passes only if more than 60000 ms have gone by
     * since slot 1, the older stamp, and the slots then shift. For example, with stamps 100000 and
     * 110000, a call at 150000 is refused because 90000 is not greater than 100000. A call at
     * 161000 passes and leaves 110000 and 161000.
     */
    public boolean isSendAgainAllowed() {
        boolean isAllowed = false;
        long time1, time2;
        time1 = sharedPreferences.getLong("time_1_send_again", 0);
        time2 = sharedPreferences.getLong("time_2_send_again", 0);

        // This is wall-clock time, so changing the device clock moves the window.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // first send again request
        if (time1 == 0) {
            editor.putLong("time_1_send_again", currentTime);
            editor.commit();
            isAllowed = true;
        } else if (time2 == 0) {
            // second send again request
            editor.putLong("time_2_send_again", currentTime);
            editor.commit();
            isAllowed = true;
        } else {
            // check if a minute has passed
            if (currentTime - 60 * 1000 > time1) {
                // substitute time1 with time2 and time2 with current Time
                editor.putLong("time_1_send_again", time2);
                editor.putLong("time_2_send_again", currentTime);
                editor.commit();
                isAllowed = true;
            } else {
                // show dialog
                int remainingTime =
                        Math.round((time1 + 60 * 1000 - currentTime) / 1000);
                // remainingTime is the whole seconds left until slot 1 ages out, truncated by the
                // long division before Math.round. For example, 100000 + 60000 - 150000 = 10000 ms
                // gives 10, and 10900 ms also gives 10.
                String errMsg = getResources()
                        .getString(R.string.error_max_time_send_again,
                                remainingTime);
                // Nothing is stored on refusal, so a later tap is checked against the same slot 1.
                Utils.showDialog(this, Constants.DIALOG_ALERT, "", errMsg);
            }
        }
        return isAllowed;
    }

    /**
     * KO and Error callbacks here only show a dialog. Nothing is saved, and tapping verify again
     * restarts the chain from validation.
     */
    @Override
    public void validationKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_wrong_code));

    }

    @Override
    public void validationError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_connection));

    }

    /**
     * When offline, the dialog is shown and the chain stops here, before AccountTask, with nothing
     * saved.
     */
    @Override
    public void validationOK() {
        if (Utils.isConnected(this)) {
            new AccountTask(this, phoneNumber,
                    activationCode,
                    email).execute();

        } else {
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }
    }

    /**
     * Registration callbacks come only from the resend button and do not affect the validation
     * chain.
     */
    @Override
    public void registrationOK() {
        Utils.showDialog(this, Constants.DIALOG_SUCCESS, "",
                getResources().getString(R.string.reg_sms_inviato));
    }

    @Override
    public void registrationKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_server));

    }

    @Override
    public void registrationError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_connection));
    }

    /**
     * The returned number is stored only in the online branch, so going offline at this point
     * leaves numeroSimfonia unchanged.
     */
    @Override
    public void accountOK(String numeroSimfonia) {
        if (Utils.isConnected(this)) {
            this.numeroSimfonia = numeroSimfonia;
            new AssociationTask(this, phoneNumber,
                    activationCode,
                    "000000000000").execute();
        } else {
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }

    }

    /**
     * Unlike the other failures, this shows the message text supplied by AccountTask as given.
     */
    @Override
    public void accountKO(String errMessage) {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", errMessage);
    }

    @Override
    public void accountError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_connection));

    }

    @Override
    public void associationOK() {
        if (Utils.isConnected(this)) {
            new NotificationTask(this, phoneNumber, email, token).execute();
        } else {
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }

    }

    @Override
    public void associationKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_server));

    }

    @Override
    public void associationError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_connection));

    }

    /**
     * commit writes the three values synchronously before the tutorial starts. finish removes this
     * activity from the back stack, so pressing back from the tutorial does not return here.
     */
    @Override
    public void notificationOK() {

        editor.putString("activation_code", activationCode);
        editor.putString("numero_simfonia", numeroSimfonia);
        editor.putBoolean("app_registered_activated", true);
        editor.commit();

        Intent intent = new Intent(this, TutorialActivity.class);
        // Utils.appWasInstalled decides which tutorial variant the extra selects.
        if (Utils.appWasInstalled(this)) {
            intent.putExtra("tutorial_type", Constants.APP_OLD_CLIENT);
        } else {
            intent.putExtra("tutorial_type", Constants.APP_NEW_CLIENT);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void notificationKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_server));
    }

    @Override
    public void notificationError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_connection));

    }
}
