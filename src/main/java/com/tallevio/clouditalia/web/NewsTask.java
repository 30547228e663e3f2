/*
 * Fetches a feed over HTTPS on a worker thread, saves the body through WriteFile and builds a
 * NewsData with Parsing.parsingNews. It then reports on the UI thread. parsingNews receives only
 * the context, not the downloaded text, and is called right after writeFile, so the two calls must
 * keep this order. The return code of doInBackground decides in onPostExecute whether the data
 * field is passed on.
 */
package com.tallevio.clouditalia.web;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tallevio.clouditalia.commons.Parsing;
import com.tallevio.clouditalia.commons.WriteFile;
import com.tallevio.clouditalia.dataclasses.NewsData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads the news feed, stores it and parses it. The outcome reaches the callback: newsOK,
 * newsKO or newsError.
 */
public class NewsTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "SimApp-NewsTask";
    /**
     * Used only by WriteFile.writeFile and Parsing.parsingNews.
     */
    Context context;
    /**
     * Set only on the success path and read by onPostExecute; stays null otherwise.
     */
    NewsData data;

    private NewsCallback callback;


    /**
     * CONSTRUCTOR
     */

    public NewsTask(Context context, NewsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Callback
     */

    public interface NewsCallback {
        public void newsOK(NewsData data);

        public void newsKO();

        public void newsError();
    }

    /**
     * Background Task
     */

    @Override
    protected Integer doInBackground(Void... params) {

        // -1 survives any caught exception and becomes newsError.
        int ret = -1;

        // news feed URL
        String urlString = "https://www.mvno.example/api/api.php?function=getNotifiche&output=rss";
        Log.i(TAG, "Url:" + urlString);
        URL wsUrl;

        InputStream inputStream = null;
        HttpsURLConnection myConnection;

        try {

            // call the web service and get result
            wsUrl = new URL(urlString);
            myConnection = (HttpsURLConnection) wsUrl.openConnection();
            myConnection.setReadTimeout(10000);
            myConnection.setConnectTimeout(10000);
            myConnection.setRequestMethod("GET");
            myConnection.setDoInput(true);

            // start the query
            myConnection.connect();

            // provide status code
            final int statusCode = myConnection.getResponseCode();

            // The status is read before the body. Error statuses usually make getInputStream
            // throw, so they end as -1 rather than 0, and the 0 branch mostly covers other non-200
            // codes.
            inputStream = myConnection.getInputStream();

            // parse result
            Scanner scanner = new Scanner(inputStream);
            String result = "";
            while (scanner.hasNextLine()) {
                result += scanner.nextLine();
            }

            Log.i(TAG, "Response:" + result);

            // HTTP 200: store the feed and parse it
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Only a 200 reply reaches writeFile and parsingNews.
                WriteFile.writeFile(result, context);

                data = Parsing.parsingNews(context);

                ret = 1; // [OK]
            } else {
                ret = 0; // [Operation not completed]
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception, including runtime ones from storing or parsing, also leaves ret
            // at -1 and ends in newsError instead of escaping the worker thread.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Runs on the UI thread once doInBackground returns, so callback methods may update views.
     */
    @Override
    protected void onPostExecute(Integer result) {

        if (result == 1) {
            Log.i(TAG, "NewsTask [OK]");
            callback.newsOK(data);
        } else if (result == 0) {
            Log.i(TAG, "NewsTask [KO]");
            callback.newsKO();
        } else {
            Log.i(TAG, "NewsTask [ERROR]");
            callback.newsError();
        }
    }

}
