/*
 * Screen shown after the registration SMS is requested: one button moves on to ValidationActivity,
 * the other asks for the SMS again. Resending uses the same two-slot limit as ValidationActivity
 * and reads and writes the same keys in "MyPrefsFile", so resends from both screens count against
 * one window. The RegistrationTask result only produces a dialog, and nothing else on this screen
 * changes.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.web.RegistrationTask;

import java.util.Calendar;

public class smsSentActivity extends AppCompatActivity implements View.OnClickListener,
        RegistrationTask.RegistrationCallback {

    /**
     * Loaded once in onCreate; if the key is absent it is the empty string, and it is then sent as
     * is.
     */
    String phoneNumber = "";

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_sms_sent);

        Button bProcedi = findViewById(R.id.bProcedi);
        Button bSendAgain = findViewById(R.id.bSendAgain);
        bProcedi.setOnClickListener(this);
        bSendAgain.setOnClickListener(this);

        sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        phoneNumber = sharedPreferences.getString("phone_number", "");

        // The editor is created once here and reused by every commit in isSendAgainAllowed.
        editor = sharedPreferences.edit();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bProcedi:
                Intent intent = new Intent(this, ValidationActivity.class);
                startActivity(intent);
                // finish drops this screen from the back stack, so pressing back from validation
                // does not return here.
                finish();
                break;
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
     * Same rules as in ValidationActivity. Zero slots are filled first, then a call passes only
     * more than 60000 ms after the older stamp, after which slot 2 moves to slot 1 and the current
     * time goes into slot 2.
     */
    public boolean isSendAgainAllowed() {
        boolean isAllowed = false;
        long time1, time2;
        time1 = sharedPreferences.getLong("time_1_send_again", 0);
        time2 = sharedPreferences.getLong("time_2_send_again", 0);

        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (time1 == 0) {
            editor.putLong("time_1_send_again", currentTime);
            editor.commit();
            isAllowed = true;
        } else if (time2 == 0) {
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
                // remainingTime is truncated whole seconds; for example, 59900 ms left gives 59.
                String errMsg = getResources()
                        .getString(R.string.error_max_time_send_again,
                                remainingTime);
                // A refused call stores nothing, so the stamps are left as they were.
                Utils.showDialog(this, Constants.DIALOG_ALERT, "", errMsg);
            }
        }
        return isAllowed;
    }

    /**
     * These callbacks only show a dialog; the resend slot was already used when the request
     * started.
     */
    @Override
    public void registrationError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_connection));
    }

    @Override
    public void registrationKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "",
                getResources().getString(R.string.error_server));
    }

    @Override
    public void registrationOK() {
        Utils.showDialog(this, Constants.DIALOG_SUCCESS, "",
                getResources().getString(R.string.reg_sms_inviato));
    }
}
