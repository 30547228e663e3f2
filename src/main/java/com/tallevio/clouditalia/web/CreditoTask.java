/*
 * Fetches the account balance in one HTTPS GET from a background thread and passes it to a
 * CreditoCallback on the main thread. A reply is accepted when it contains "EUR" or is exactly
 * "NOABIL" or "NOACCOUNT". An accepted reply is handed unchanged to creditoOK. Any other reply
 * calls creditoKO, and a request that throws calls creditoError.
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

public class CreditoTask extends AsyncTask<Void, Void, Integer> {

    /* ------------------------------------------- Constants -------------------------------------*/

    private static final String TAG = "SimApp-CredTask";

    /* ------------------------------------ Members declaration ----------------------------------*/

    private CreditoCallback callback;
    private String phoneNumber;
    private String numeroSimfonia;
    private String activationCode;
    /**
     * Replaced by the raw reply only when that reply is accepted; otherwise it stays "-", which no
     * callback receives, since creditoKO and creditoError take no value.
     */
    private String credito = "-";

    /* ------------------------------------- Constructor -----------------------------------------*/

    public CreditoTask(CreditoCallback callback, String phoneNumber, String numeroSimfonia, String activationCode){
        this.callback = callback;
        this.phoneNumber = phoneNumber;
        this.numeroSimfonia = numeroSimfonia;
        this.activationCode = activationCode;
    }

    /* ----------------------------------------- AsyncTask ---------------------------------------*/

    @Override
    protected Integer doInBackground(Void... params) {
        int ret = -1; // unknown
        InputStream stream = null;

        // The appstring is phoneNumber-numeroSimfonia-activationCode followed by the fixed suffix
        // "-SF"; e.g. P, S and A give P-S-A-SF.
        try {
            //url
            URL url = new URL("https://appmobile.operator.example/cgi-bin/wbc_cv3?appstring="
                    + phoneNumber
                    + "-"
                    + numeroSimfonia
                    + "-"
                    + activationCode
                    + "-SF");
            Log.i(TAG, "Url:" + url.getPath());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(10000);     // timeout in milliseconds
            connection.setConnectTimeout(10000);  // timeout in milliseconds
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            // An HTTP error status throws here and is reported as -1, not as a rejected reply.
            stream = connection.getInputStream();

            // analisi risposta server
            Scanner s = new Scanner(stream);
            String response = "";
            while (s.hasNextLine()) {
                // Lines are joined without breaks, so "NOACCOUNT" followed by any further line no
                // longer equals "NOACCOUNT" and gives 0, while "EUR" may appear anywhere.
                response += s.nextLine();
            }

            Log.i(TAG, "Response:" + response);

            // operazione ok
            if(response.contains("EUR")
                    || response.equals("NOABIL")
                    || response.equals("NOACCOUNT")){
                // Example: a reply "12,50 EUR" reaches creditoOK as that exact text; the caller
                // gets a string, not a parsed amount.
                credito = response;
                ret = 1;
            }
            else
                ret = 0;

        } catch (SocketTimeoutException sock) {
            // All three handled exception types are IOExceptions, so every caught failure leaves
            // ret at -1.
            sock.printStackTrace();
        } catch (ProtocolException proto) {
            proto.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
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
        // 1 carries the accepted reply, 0 means any other reply and -1 means the request threw.
        if(ret == 1){
            Log.i(TAG, "CreditoTask [OK]");
            // invoca la callback con il saldo ricevuto
            callback.creditoOK(credito);
        } else if(ret == 0) {
            Log.i(TAG, "CreditoTask [KO]");
            // invoca la callback per la gestione errori server associati all'HTTP response
            callback.creditoKO();
        } else {
            Log.i(TAG, "CreditoTask [ERROR]");
            // invoca la callback per la gestione errori di connessione
            callback.creditoError();
        }
    }

    /* ---------------------------------------- Callback interface -------------------------------*/

    public interface CreditoCallback {
        void creditoOK(String credito);
        void creditoKO();
        void creditoError();
    }
}
