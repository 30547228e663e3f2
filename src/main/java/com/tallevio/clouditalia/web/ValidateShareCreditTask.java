/*
 * Sends a GET request carrying two phone numbers, each with an activation code, to a fixed HTTPS
 * endpoint on a background thread. It then reports through ValidateShareCreditCallback whether the
 * reply contained "OK", did not, or whether the request failed. doInBackground performs the
 * request and returns 1, 0 or -1. onPostExecute, which AsyncTask runs on the main thread, calls
 * the matching one of the three callback methods. Each instance runs at most once.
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

public class ValidateShareCreditTask
    extends
        AsyncTask<Void, Void, Integer>
{
    private static final String         TAG              = "SimApp-ValCreTask";
    /**
     * Invoked directly in onPostExecute with no null check, so it must be non-null.
     */
    private ValidateShareCreditCallback callback;
    private String                      phoneNumber;
    private String                      activationCode;
    private String                      phoneNumberShared;
    private String                      activationCodeShared;

    /**
     * Costruttore
     *
     * @param callback               Callback da invocare
     * @param phoneNumber            Numero di Telefono
     * @param phoneNumberShared      Numero di Telefono a cui condividere
     * @param activationCodeShared   Codice di Attivazione
     *
     */
    public ValidateShareCreditTask(final ValidateShareCreditCallback callback,
                                   final String                      phoneNumber,
                                   final String                      activationCode,
                                   final String                      phoneNumberShared,
                                   final String                      activationCodeShared)
    {
        this.callback             = callback;
        this.phoneNumber          = phoneNumber;
        this.activationCode       = activationCode;
        this.phoneNumberShared    = phoneNumberShared;
        this.activationCodeShared = activationCodeShared;
    }

    @Override
    protected Integer doInBackground(
            Void... params)
    {
        // Stays -1 only when an IOException stops the request before parsing, which leads to
        // validateShareCreditError.
        Integer         result = -1;
        InputStream     is = null;

        try
        {
            // The four values are joined with hyphens in the order phoneNumber, activationCode,
            // phoneNumberShared, activationCodeShared and are not URL-encoded; for example
            // 3331234567, AB12, 3337654321 and CD34 give
            // appstring=3331234567-AB12-3337654321-CD34.
            URL url = new URL("https://appmobile.telco-portal.example/cgi-bin/wbc_cv7?appstring=" + phoneNumber + "-" + activationCode + "-" + phoneNumberShared + "-" + activationCodeShared);
            // La query contiene i codici di attivazione e non va registrata
            Log.i(TAG, "Url:" + url.getPath());

            // Connetto
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // A connect failure here, or an HTTP error status raised by getInputStream, throws
            // IOException and yields -1.
            conn.connect();

            // Leggo la Risposta
            is = conn.getInputStream();

            // Converto la risposta
            Scanner s = new Scanner(is);
            // nextLine strips line terminators and the lines are concatenated directly, so "O" and
            // "K" on separate lines still form "OK".
            String line = "";
            while (s.hasNextLine())
            {
                line = line + s.nextLine();
            }
            Log.i(TAG, "Response:" + line);

            // Parse della risposta
            if (line.contains("OK"))
            {
                // Any body containing the case-sensitive substring "OK" counts as success; an
                // empty body gives 0.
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
            // is is still null if the failure came before the response stream was opened.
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
        // Only 1, 0 and -1 are produced, and -1 falls to the last branch.
        if (value == 1)
        {
            Log.i(TAG, "ValidateShareCreditTask [OK]");
            callback.validateShareCreditOK();
        }
        else if (value == 0)
        {
            Log.i(TAG, "ValidateShareCreditTask [KO]");
            callback.validateShareCreditKO();
        }
        else
        {
            Log.i(TAG, "ValidateShareCreditTask [ERROR]");
            callback.validateShareCreditError();
        }
    }

    /**
     * interface Action Listener
     */
    public interface ValidateShareCreditCallback
    {
        /**
         * ValidateShareCredit OK
         */
        void validateShareCreditOK();

        /**
         * ValidateShareCredit Negativa
         */
        void validateShareCreditKO();

        /**
         * Errore nella ValidateShareCredit
         */
        void validateShareCreditError();
    }
}
