/*
 * Hosts a credit-purchase web page in a WebView with JavaScript enabled, loading the URL from the
 * string resources. After every page load it calls the page's mobileLogin function with the stored
 * phone number. The back key moves through the WebView's history before the activity handles it.
 */
package com.tallevio.clouditalia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

public class RicaricaWebView extends Fragment {

    WebView webview;
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are kept for the page-finished callback, which reads the phone number each
        // time it fires.
        sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_ricarica_webview, container, false);

        webview = rootView.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, including pages reached through links. The number
                // is inserted as stored, so a stored 123 gives javascript:mobileLogin(123).
                webview.loadUrl("javascript:mobileLogin(" + sharedPreferences.getString("phone_number","") + ")");
            }
        });
        webview.loadUrl(getResources().getString(R.string.ricarica_credito_url));

        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only the key-up is acted on, so one back press goes back one page. Returning
                // false when there is no history lets the activity handle back.
                if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && webview.canGoBack()) {
                    webview.goBack();
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }
}
