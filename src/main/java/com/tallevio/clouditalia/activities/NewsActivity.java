/*
 * Fetches news through a NewsTask, lists it, and opens a detail screen for a chosen item. onCreate
 * reads an optional "id" extra and starts the task only when connected. The task reports back
 * through newsOK, newsKO or newsError. newsOK stores the data and binds it to the list. When the
 * screen was opened with extras, newsOK also opens the item whose URL equals that id. Both this
 * automatic path and a tap pass title, date and text as extras to NewsItemActivity.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.adapters.NewsAdapter;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.dataclasses.NewsData;
import com.tallevio.clouditalia.web.NewsTask;

public class NewsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, NewsTask.NewsCallback {

    /**
     * Assigned only in newsOK, which also attaches the click listener, so onItemClick cannot run
     * before this is set.
     */
    private NewsData data;

    private boolean isFromNotification = false;
    private String newsId = "";

    ListView lvNews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_news);

        // Initialize UI components
        lvNews = findViewById(R.id.lvNews);

        Bundle extras = getIntent().getExtras();
        // Any extras bundle sets the flag, even one without "id"; newsId then stays empty and
        // newsOK opens an item only if its URL equals the empty string.
        if(extras != null){
            isFromNotification = true;
            newsId = extras.getString("id", "");
        }

        // Send request
        if(Utils.isConnected(this))
            new NewsTask(this, this).execute();
        else
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes the same NewsData the adapter was built from, so row and item
        // match.
        Intent intent = new Intent(this, NewsItemActivity.class);
        intent.putExtra("title", data.getTitle(position));
        intent.putExtra("date", data.getDate(position));
        intent.putExtra("text", data.getText(position));
        startActivity(intent);
    }

    @Override
    public void newsError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void newsKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void newsOK(NewsData data) {

        this.data = data;

        NewsAdapter adapter = new NewsAdapter(data);
        lvNews.setAdapter(adapter);
        lvNews.setOnItemClickListener(this);

        if(isFromNotification){
            // Linear scan over every item, comparing newsId with each URL and stopping at the
            // first match; with no match the user stays on the list.
            for(int i=0; i<data.getSizeData(); i++){
                if(newsId.equals(data.getUrl(i))){
                    Intent intent = new Intent(this, NewsItemActivity.class);
                    intent.putExtra("title", data.getTitle(i));
                    intent.putExtra("date", data.getDate(i));
                    intent.putExtra("text", data.getText(i));
                    startActivity(intent);
                    break;
                }
            }
        }
    }
}
