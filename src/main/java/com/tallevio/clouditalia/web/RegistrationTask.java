/*
 * Sends a phone number to a fixed HTTPS endpoint with a GET request on a background thread and
 * reports the reply through RegistrationCallback. The reply can be exactly "OK", anything else, or
 * an I/O failure. doInBackground builds the URL, reads the whole body and returns 1, 0 or -1.
 * onPostExecute runs on the main thread and calls the matching callback method. Each instance runs
 * once, as AsyncTask allows only one execute call.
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

public class RegistrationTask
    extends
        AsyncTask<Void, Void, Integer>
{
    private static final String         TAG           = "SimApp-RegTask";
    private RegistrationCallback        callback;
    private String                      phoneNumber;

    /**
     * Costruttore
     *
     * @param callback       Callback
     * @param phoneNumber    Numero di Telefono
     */
    public RegistrationTask(final RegistrationCallback   callback,
                            final String                 phoneNumber)
    {
        this.callback    = callback;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected Integer doInBackground(
            Void... params)
    {
        // Left at -1 only when an IOException cuts the request short; onPostExecute reports that
        // as registrationError.
        Integer         result = -1;
        InputStream     is = null;

        // Inserisco il numero di telefono
        try
        {
            // The literal +39 is placed before phoneNumber, which is appended without URL
            // encoding, so 3331234567 gives cli=+393331234567.
            URL url = new URL("https://intra.telco-portal.example/cgi-bin/wbc_src?cli=+39" + phoneNumber);
            Log.i(TAG, "Url:" + url.toString());

            // Connetto
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Avvio la connessione
            conn.connect();

            // Leggo la Risposta
            is = conn.getInputStream();

            // Converto la risposta
            Scanner s = new Scanner(is);
            // nextLine drops each line terminator and the lines are joined without separators, so
            // "OK" followed by a newline still equals "OK", but "OK" followed by another line does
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
                // The whole body must be exactly "OK"; "ok" or "OK " gives 0.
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
        // The -1 from a failed request reaches the final branch and registrationError.
        if (value == 1)
        {
            Log.i(TAG, "RegistrationTask [OK]");
            callback.registrationOK();
        }
        else if (value == 0)
        {
            Log.i(TAG, "RegistrationTask [KO]");
            callback.registrationKO();
        }
        else
        {
            Log.i(TAG, "RegistrationTask [ERROR]");
            callback.registrationError();
        }
    }

    /**
     * interface Action Listener
     */
    public interface RegistrationCallback
    {
        /**
         * Registrazione OK
         */
        void registrationOK();

        /**
         * Registrazione Negativa
         */
        void registrationKO();

        /**
         * Errore nella Registrazione
         */
        void registrationError();
    }
}
