/*
 * Sends a phone number and an activation code to a fixed HTTPS endpoint with a GET request on a
 * background thread. It then reports through ValidationCallback whether the reply was exactly
 * "OK", anything else, or an I/O failure. doInBackground returns 1, 0 or -1. onPostExecute runs on
 * the main thread and calls the corresponding callback method. Each instance runs once, as
 * AsyncTask permits a single execute call.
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

public class ValidationTask
    extends
        AsyncTask<Void, Void, Integer>
{
    private static final String         TAG           = "SimApp-ValTask";
    private ValidationCallback          callback;
    private String                      phoneNumber;
    private String                      activationCode;

    /**
     * Costruttore
     *
     * @param callback        Callback da invocare
     * @param phoneNumber     Numero di Telefono
     * @param activationCode  Codiice di Attivazione
     */
    public ValidationTask(final ValidationCallback   callback,
                          final String               phoneNumber,
                          final String               activationCode)
    {
        this.callback       = callback;
        this.phoneNumber    = phoneNumber;
        this.activationCode = activationCode;
    }

    @Override
    protected Integer doInBackground(
            Void... params)
    {
        // Kept at -1 only when an IOException skips the parsing, which onPostExecute reports as
        // validationError.
        Integer         result = -1;
        InputStream     is = null;

        try
        {
            // The literal +39 is prefixed to phoneNumber and the code is appended as a second
            // parameter, neither of them encoded; 3331234567 and AB12 give
            // cli=+393331234567&code=AB12, while only /cgi-bin/wbc_svc is logged.
            URL url = new URL("https://intra.telco-portal.example/cgi-bin/wbc_svc?cli=+39" + phoneNumber + "&code=" + activationCode);
            // La query contiene il codice di attivazione e non va registrata
            Log.i(TAG, "Url:" + url.getPath());

            // Connetto
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // A failure here, or an HTTP error status at getInputStream, throws IOException and
            // leaves -1.
            conn.connect();

            // Leggo la Risposta
            is = conn.getInputStream();

            // Converto la risposta
            Scanner s = new Scanner(is);
            // Lines are concatenated without separators after nextLine drops each terminator, so
            // "OK" plus a trailing newline still matches, but "OK" followed by another line does
            // not.
            String line = "";
            while (s.hasNextLine())
            {
                line = line + s.nextLine();
            }
            Log.i(TAG, "Response:" + line);

            // Parse della risposta
            if (line.equals("OK"))
            {
                // Requires the body to be exactly "OK"; "ok" or "OK " gives 0.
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
        // The -1 from a failed request reaches the final branch and validationError.
        if (value == 1)
        {
            Log.i(TAG, "ValidationTask [OK]");
            callback.validationOK();
        }
        else if (value == 0)
        {
            Log.i(TAG, "ValidationTask [KO]");
            callback.validationKO();
        }
        else
        {
            Log.i(TAG, "ValidationTask [ERROR]");
            callback.validationError();
        }
    }

    /**
     * interface Action Listener
     */
    public interface ValidationCallback
    {
        /**
         * Validazione OK
         */
        void validationOK();

        /**
         * Validazione Negativa
         */
        void validationKO();

        /**
         * Errore nella Validazione
         */
        void validationError();
    }
}
