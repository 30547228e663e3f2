/*
 * Shows the info screen: the app version plus three text views whose links can be tapped. onCreate
 * applies the saved language before inflating the layout, then fills the version line.
 */
package com.tallevio.clouditalia.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.BuildConfig;
import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

public class InfoActivity extends AppCompatActivity{

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aggiorno la risorsa per la lingua scelta
        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_info);

        TextView tvVersion = findViewById(R.id.tvVersion);
        TextView tvSito = findViewById(R.id.tvSito);
        TextView tvCondizioni = findViewById(R.id.tvCondizioni);
        TextView tvPrivacy = findViewById(R.id.tvPrivacy);

        // Metto la versione dell'app e rendo clickabile il link al sito
        String versionNumber = getResources().getString(R.string.info_versione) + " " + BuildConfig.VERSION_NAME;
        tvVersion.setText(versionNumber);
        // Without a link movement method, links in these texts are drawn but do not react to taps.
        tvSito.setMovementMethod(LinkMovementMethod.getInstance());
        tvCondizioni.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
