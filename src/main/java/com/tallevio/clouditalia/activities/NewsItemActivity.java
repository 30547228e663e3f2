/*
 * Shows one news item from its extras: the title as text, a shortened date, and the body rendered
 * as HTML in a WebView. Without extras the layout stays empty.
 */
package com.tallevio.clouditalia.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

public class NewsItemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_news_item);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String title = extras.getString("title", "");
            String date = extras.getString("date", "");
            String text = extras.getString("text", "");

            TextView tvTitleNews = findViewById(R.id.tvTitleNews);
            tvTitleNews.setText(title);

            // Keeps the part after the first comma, then characters 1 to 11 of it, skipping a
            // leading space. For "Day, DD Mon YYYY hh:mm" this gives "DD Mon YYYY". The date needs
            // a comma and at least 12 characters after it, or these calls throw.
            String dateSplit = date.split(",")[1];
            dateSplit = dateSplit.substring(1, 12);
            TextView tvDateNews = findViewById(R.id.tvDateNews);
            tvDateNews.setText(dateSplit);

            WebView myWebView = findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            // With a null base URL the body is loaded as UTF-8 HTML with no origin for relative
            // links.
            myWebView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "utf8", null);
        }
    }
}
