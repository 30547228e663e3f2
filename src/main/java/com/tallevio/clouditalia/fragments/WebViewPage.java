/*
 * Shows one of two web pages in a WebView, chosen by a Constants.RICARICA_* value passed through
 * newInstance: the recharge info page or the credit purchase page. For the purchase page, each
 * finished load schedules a Runnable half a second later. That Runnable calls the page's
 * mobileLogin function with the stored phone number. The back key walks the WebView history before
 * the activity handles it.
 */
package com.tallevio.clouditalia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;

public class WebViewPage extends Fragment {

    WebView webview;
    SharedPreferences sharedPreferences;

    int page;
    /**
     * Stays empty for any page value other than the two handled, and that empty string is what
     * gets loaded.
     */
    String url = "";

    /**
     * Handler() binds to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Checked because the Runnable reads the field at run time, after its delay.
            if (webview != null) {
                webview.loadUrl("javascript:mobileLogin(" + sharedPreferences.getString("phone_number", "") + ")");
            }
        }
    };

    public static WebViewPage newInstance(int page) {

        WebViewPage fragment = new WebViewPage();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set to -1 when no argument is given, which matches neither case in onCreateView.
        page = getArguments().getInt("page", -1);

        sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());

        switch (page) {

            case Constants.RICARICA_INFO:

                url = getResources().getString(R.string.ricarica_info_url);
                break;

            case Constants.RICARICA_CREDITO:

                url = getResources().getString(R.string.ricarica_credito_url);
                break;
        }

        View rootView = inflater.inflate(R.layout.fragment_webview_page, container, false);

        webview = rootView.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (page == Constants.RICARICA_CREDITO) {
                    // Posted 500 ms after each load finishes rather than run at once. Every load
                    // posts its own run, so two quick loads call mobileLogin twice.
                    handler.postDelayed(runnable, 500);
                }
            }
        });
        webview.loadUrl(url);

        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Acts only on key-up, and returns false when there is no history so the activity
                // handles back.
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
