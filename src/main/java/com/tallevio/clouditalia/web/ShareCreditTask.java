/*
 * Sends a GET request carrying a phone number, an activation code and a second phone number to a
 * fixed HTTPS endpoint on a background thread. It then reports through ShareCreditCallback whether
 * the reply contained "OK", did not, or whether the request failed. doInBackground returns 1, 0 or
 * -1. onPostExecute, which AsyncTask runs on the main thread, turns that code into a single
 * callback call. Each instance runs at most once.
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

public class ShareCreditTask
    extends
        AsyncTask<Void, Void, Integer>
{
    private static final String         TAG             = "SimApp-ShaCreTask";
    private ShareCreditCallback         callback;
    private String                      phoneNumber;
    private String                      activationCode;
    /**
     * Last of the three parts of appstring.
     */
    private String                      phoneNumberShared;

    /**
     * Costruttore
     *
     * @param callback        Callback
     * @param phoneNumber     Numero di Telefono
     * @param activationCode  Codiice di Attivazione
     */
    public ShareCreditTask(final ShareCreditCallback   callback,
                           final String                phoneNumber,
                           final String                activationCode,
                           final String                phoneNumberShared)
    {
        this.callback          = callback;
        this.phoneNumber       = phoneNumber;
        this.activationCode    = activationCode;
        this.phoneNumberShared = phoneNumberShared;
    }

    @Override
    protected Integer doInBackground(
            Void... params)
    {
        // Remains -1 only if an IOException interrupts the steps below, which leads to
        // shareCreditError.
        Integer         result = -1;
        InputStream     is = null;

        try
        {
            // The values are joined with hyphens in a fixed order and are not URL-encoded, so
            // 3331234567, AB12 and 3337654321 give appstring=3331234567-AB12-3337654321.
            URL url = new URL("https://appmobile.telco-portal.example/cgi-bin/wbc_cv6?appstring=" + phoneNumber + "-" + activationCode + "-" + phoneNumberShared);
            // La query contiene il codice di attivazione e non va registrata
            Log.i(TAG, "Url:" + url.getPath());

            // Connetto
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // A failure to connect here, or an HTTP error status at getInputStream, throws
            // IOException and yields -1.
            conn.connect();

            // Leggo la Risposta
            is = conn.getInputStream();

            // Converto la risposta
            Scanner s = new Scanner(is);
            // Lines are joined with no separator, and an empty body leaves "", which gives 0.
            String line = "";
            while (s.hasNextLine())
            {
                line = line + s.nextLine();
            }
            Log.i(TAG, "Response:" + line);

            // Parse della risposta
            if (line.contains("OK"))
            {
                // Success needs only the case-sensitive substring "OK" somewhere in the body, so
                // "Result: OK" gives 1 and "ok" gives 0.
                result = 1;
            }
            else
            {
                result = 0;
            }
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
        }
        catch (ProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally {
            // Runs on every path; is stays null if the request failed before a response stream
            // existed.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(
            Integer value)
    {
        // 1 and 0 are handled explicitly, and the -1 from a failure ends in shareCreditError.
        if (value == 1)
        {
            Log.i(TAG, "ShareCreditTask [OK]");
            callback.shareCreditOK();
        }
        else if (value == 0)
        {
            Log.i(TAG, "ShareCreditTask [KO]");
            callback.shareCreditKO();
        }
        else
        {
            Log.i(TAG, "ShareCreditTask [ERROR]");
            callback.shareCreditError();
        }
    }

    /**
     * interface Action Listener
     */
    public interface ShareCreditCallback
    {
        /**
         * ShareCredit OK
         */
        void shareCreditOK();

        /**
         * ShareCredit Negativa
         */
        void shareCreditKO();

        /**
         * Errore nella ShareCredit
         */
        void shareCreditError();
    }
}
