/*
 * Posts a phone number, an e-mail address and a token as a URL-encoded form to a fixed HTTPS
 * endpoint on a background thread, then reports the outcome through NotificationCallback.
 * doInBackground performs the request and turns it into 1, 0 or -1. onPostExecute, which AsyncTask
 * runs on the main thread afterwards, maps that code to one of the three callback methods. A body
 * containing "ok" gives 1, any other body gives 0, and any I/O failure gives -1. Each instance
 * serves one request, since AsyncTask allows execute only once.
 */
package com.tallevio.clouditalia.web;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class NotificationTask
        extends
        AsyncTask<Void, Void, Integer>
{
    private static final String         TAG           = "SimApp-NotTask";
    /**
     * Invoked with no null check in onPostExecute, so it must be non-null.
     */
    private NotificationCallback        callback;
    private String                      phoneNumber;
    private String                      email;
    private String                      token;

    /**
     * Costruttore
     *
     * @param  callback    Callback
     * @param  phoneNumber Numero di Telefono
     * @param email         Indirizzo E-Mail
     * @param  token       Token della Notifica
     */
    public NotificationTask(final NotificationCallback callback,
                            final String               phoneNumber,
                            final String               email,
                            final String               token) {
        this.callback    = callback;
        this.phoneNumber = phoneNumber;
        this.email       = email;
        this.token       = token;
    }

    @Override
    protected Integer doInBackground(
            Void... params)
    {
        // Stays -1 only when an exception skips the parsing below, which is how onPostExecute
        // tells a failed request apart from a negative answer.
        Integer         result = -1;
        InputStream     is = null;

        // Inserisco il numero di telefono
        try
        {
            URL url = new URL("https://www.push-register.example/api/AppNotifications/Android_v2/register.php");
            Log.i(TAG, "Url:" + url.toString());

            // Connetto
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Connect and read are each limited to 10000 ms; exceeding either throws
            // SocketTimeoutException and leaves the result at -1.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Setto i Parametri
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("name", phoneNumber)
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("regId", token);
            String query = builder.build().getEncodedQuery();
            Log.i(TAG, "query:" + query);

            // Scrivo
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out, "UTF-8") );
            writer.write(query);
            writer.flush();
            // With fixed-length streaming, writing fewer or more bytes than declared makes the
            // connection throw IOException.
            writer.close();
            out.close();

            // Leggo la Risposta
            is = conn.getInputStream();

            // Converto la risposta
            Scanner s = new Scanner(is);
            // getInputStream throws on an HTTP error status, so only a successful response reaches
            // this point; lines are joined without separators, so "ok" and "done" become "okdone",
            // and an empty body stays "".
            String line = "";
            while (s.hasNextLine())
            {
                line = line + s.nextLine();
            }
            Log.i(TAG, "Response:" + line);

            // Parse della risposta
            if (line.contains("ok"))
            {
                // The match is case-sensitive and may fall anywhere in the body, so "status ok"
                // gives 1 while "OK" gives 0.
                result = 1;
            }
            else
            {
                result = 0;
            }
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException and ProtocolException are both IOException subclasses, so all
            // three handlers only print the trace.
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
            // is is still null when the failure came before a response stream was obtained.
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
        // Only 1, 0 and -1 can arrive here, and -1 falls through to the last branch.
        if (value == 1)
        {
            Log.i(TAG, "NotificationTask [OK]");
            callback.notificationOK();
        }
        else if (value == 0)
        {
            Log.i(TAG, "NotificationTask [KO]");
            callback.notificationKO();
        }
        else
        {
            Log.i(TAG, "NotificationTask [ERROR]");
            callback.notificationError();
        }
    }

    /**
     * interface Action Listener
     */
    public interface NotificationCallback
    {
        /**
         * Registrazione OK
         */
        void notificationOK();

        /**
         * Registrazione Negativa
         */
        void notificationKO();

        /**
         * Errore nella Registrazione
         */
        void notificationError();
    }
}
