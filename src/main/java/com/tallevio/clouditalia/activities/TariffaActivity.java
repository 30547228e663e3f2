/*
 * Shows the rates page in a WebView. Utils.updateLocaleResources runs before the layout is
 * inflated, JavaScript is turned on, and the address comes from the tariffe_url string resource,
 * so it can differ per language.
 */
package com.tallevio.clouditalia.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

public class TariffaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_tariffa);

        WebView myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Links stay inside the WebView instead of opening the browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.loadUrl(getResources().getString(R.string.tariffe_url));
    }
}
