/*
 * Opens an email chooser for one of two support addresses. The assistance mail is prefilled with a
 * subject and a body giving app version, device model and saved phone number. The suggestions mail
 * sets only the recipient.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.BuildConfig;
import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

public class SupportoActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_supporto);

        TextView tvMailAssistenza = findViewById(R.id.tvMailAssistenza);
        tvMailAssistenza.setOnClickListener(this);

        TextView tvMailSuggerimenti = findViewById(R.id.tvMailSuggerimenti);
        tvMailSuggerimenti.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvMailAssistenza:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.supporto_mail_assistenza)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.supporto_mail_oggetto));

                // Get phone number
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                // Read from the same "MyPrefsFile" that registration writes; it is empty if none
                // was saved.
                String phoneNumber = sharedPreferences.getString("phone_number", "");

                // The body joins five string resources. Texts 2, 4 and 5 are each followed by a
                // space and a value. Newlines follow the version and the model.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.supporto_mail_testo_1) +
                        getResources().getString(R.string.supporto_mail_testo_2) + " " + BuildConfig.VERSION_NAME + "\n" +
                        getResources().getString(R.string.supporto_mail_testo_3) +
                        getResources().getString(R.string.supporto_mail_testo_4) + " " + Build.MODEL + "\n" +
                        getResources().getString(R.string.supporto_mail_testo_5) + " " + phoneNumber);

                // The chooser is shown on every tap, with an unlocalized title.
                startActivity(Intent.createChooser(intent, "Send email"));

                break;

            case R.id.tvMailSuggerimenti:
                // Reuses the intent variable declared in the first case, since all switch cases
                // share one scope.
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.supporto_mail_suggerimenti)});

                startActivity(Intent.createChooser(intent, "Send email"));

                break;
        }
    }
}
