/*
 * Shows the call mode screen. onCreate applies the saved language to the resources before
 * inflating the layout, so the layout's strings come out in that language.
 */
package com.tallevio.clouditalia.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

public class CallModeActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aggiorno la risorsa per la lingua scelta
        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_call_mode);
    }

}
