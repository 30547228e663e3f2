/*
 * Sends phone number, activation code and PIN in one HTTPS GET on a background thread and reports
 * the result to an AssociationCallback on the main thread. doInBackground reduces the exchange to
 * a code. It returns 1 if the reply contains "OK", 0 for any other reply and -1 when the request
 * throws. onPostExecute maps these to associationOK, associationKO and associationError.
 */
package com.tallevio.clouditalia.web;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class AssociationTask extends AsyncTask<Void, Void, Integer> {

    /* ------------------------------------------- Constants -------------------------------------*/

    private static final String TAG = "SimApp-AssTask";

    /* ------------------------------------ Members declaration ----------------------------------*/

    private AssociationCallback callback;
    private String phoneNumber;
    private String activationCode;
    private String pin;

    /* ------------------------------------- Constructor -----------------------------------------*/

    public AssociationTask(AssociationCallback callback, String phoneNumber, String activationCode, String pin){
        this.callback = callback;
        this.phoneNumber = phoneNumber;
        this.activationCode = activationCode;
        this.pin = pin;
    }

    /* ----------------------------------------- AsyncTask ---------------------------------------*/

    @Override
    protected Integer doInBackground(Void... params) {
        int ret = -1; // unknown
        InputStream stream = null;
        // The three values are joined with "-" exactly as given, e.g. P, A and N give
        // appstring=P-A-N.
        try {
            //url
            URL url = new URL("https://appmobile.operator.example/cgi-bin/wbc_cv5?appstring="
                    + phoneNumber
                    + "-"
                    + activationCode
                    + "-"
                    + pin);
            // getPath leaves out the query, so the appstring with the PIN does not reach the log.
            Log.i(TAG, "Url:" + url.getPath());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(10000);     // timeout in milliseconds
            connection.setConnectTimeout(10000);  // timeout in milliseconds
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            // An HTTP error status such as 404 or 500 makes getInputStream throw an IOException,
            // so such replies end as -1 and associationError, not associationKO.
            stream = connection.getInputStream();

            // analisi risposta server
            Scanner s = new Scanner(stream);
            String response = "";
            // Lines are joined without separators, so a reply of "A" then "B" is tested as "AB".
            while (s.hasNextLine()) {
                response += s.nextLine();
            }

            Log.i(TAG, "Response:" + response);

            // operazione ok
            ret = (response.contains("OK")) ? 1 : 0;

        } catch (SocketTimeoutException sock) {
            // SocketTimeoutException and ProtocolException both extend IOException, so every catch
            // here leaves ret at -1.
            sock.printStackTrace();
        } catch (ProtocolException proto) {
            proto.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            // Stays null when the failure happens before the stream is opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Integer ret) {
        // Runs on the main thread, so the callback may update the calling screen directly.
        if(ret == 1){
            Log.i(TAG, "AssociationTask [OK]");
            // invoca la callback per la gestione OK
            callback.associationOK();
        } else if(ret == 0) {
            Log.i(TAG, "AssociationTask [KO]");
            // invoca la callback per la gestione errori server associati all'HTTP response
            callback.associationKO();
        } else {
            Log.i(TAG, "AssociationTask [ERROR]");
            // invoca la callback per la gestione errori di connessione
            callback.associationError();
        }
    }

    /* ---------------------------------------- Callback interface -------------------------------*/

    public interface AssociationCallback {
        void associationOK();
        void associationKO();
        void associationError();
    }
}
