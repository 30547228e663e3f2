/*
 * Sends a call-back request for phoneToCall in one HTTPS GET from a background thread and reports
 * the outcome to a CallBackCallback on the main thread. The reply is read whole and classified. It
 * gives 1 when it contains "OK", 0 otherwise and -1 when the request throws. onPostExecute
 * dispatches these codes to callBackOK, callBackKO and callBackError.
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

/**
 * Task per la richiesta di call_back verso un numero di telefono da parte dell'utente.
 */
public class CallBackTask extends AsyncTask<Void, Void, Integer> {

    /* ------------------------------------------- Constants -------------------------------------*/

    private static final String TAG = "SimApp-BackTask";

    /* ------------------------------------ Members declaration ----------------------------------*/

    private CallBackCallback callback;
    private String phoneNumber;
    private String numeroSimfonia;
    private String phoneToCall;
    private String activationCode;

    /* ------------------------------------- Constructor -----------------------------------------*/

    public CallBackTask(CallBackCallback callBackCallback, String phoneNumber, String numeroSimfonia, String phoneToCall, String activationCode){
        this.callback = callBackCallback;
        this.phoneNumber = phoneNumber;
        this.numeroSimfonia = numeroSimfonia;
        this.phoneToCall = phoneToCall;
        this.activationCode = activationCode;
    }

    /* ----------------------------------------- AsyncTask ---------------------------------------*/

    @Override
    protected Integer doInBackground(Void... params) {
        int ret = -1;   // unknown
        InputStream stream = null;
        try {
            // The appstring is phoneNumber-OC-1-numeroSimfonia-phoneToCall-0-activationCode, with
            // the caller's values inserted as given; e.g. P, S, T and A give P-OC-1-S-T-0-A.
            URL url = new URL("https://appmobile.operator.example/cgi-bin/wbc_cv1?appstring="
                    + phoneNumber
                    + "-"
                    + "OC-1-"
                    + numeroSimfonia
                    + "-"
                    + phoneToCall
                    + "-0-"
                    + activationCode);
            Log.i(TAG, "Url:" + url.getPath());

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // The 15-second limits apply separately to connecting and to each blocking read, so a
            // slow reply can take longer than 15 seconds overall.
            connection.setReadTimeout(15000);     // timeout in milliseconds
            connection.setConnectTimeout(15000);  // timeout in milliseconds
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            // An HTTP error status throws here, lands in the IOException branch and yields -1
            // rather than 0.
            stream = connection.getInputStream();

            // analisi risposta server
            Scanner s = new Scanner(stream);
            String response = "";
            while (s.hasNextLine()) {
                // Line breaks are dropped, so the "OK" test runs over the whole reply as one
                // string.
                response += s.nextLine();
            }

            Log.i(TAG, "Response:" + response);

            // operazione ok
            ret = (response.contains("OK")) ? 1 : 0;

        } catch (SocketTimeoutException sock) {
            // Each handler also logs the exception type under this tag; all three are
            // IOExceptions, so ret stays -1 in every case.
            sock.printStackTrace();
            Log.i(TAG, "SocketTimeoutException");
        } catch (ProtocolException proto) {
            proto.printStackTrace();
            Log.i(TAG, "ProtocolException");
        } catch (IOException io) {
            io.printStackTrace();
            Log.i(TAG, "IOException");
        } finally {
            // Null when connecting or opening the stream failed; only an opened stream is closed.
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
        // The Integer is unboxed for this comparison; doInBackground always returns a value, so it
        // is never null here.
        if(ret == 1){
            Log.i(TAG, "CallBackTask [OK]");
            // invoca la callback per la gestione OK
            callback.callBackOK();
        } else if(ret == 0) {
            Log.i(TAG, "CallBackTask [KO]");
            // invoca la callback per la gestione errori server associati all'HTTP response
            callback.callBackKO();
        } else {
            Log.i(TAG, "CallBackTask [ERROR]");
            // invoca la callback per la gestione errori di connessione
            callback.callBackError();
        }
    }

    /* ---------------------------------------- Callback interface -------------------------------*/

    public interface CallBackCallback {
        void callBackOK();
        void callBackKO();
        void callBackError();
    }
}
