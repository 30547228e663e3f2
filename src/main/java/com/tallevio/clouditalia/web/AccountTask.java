package com.tallevio.clouditalia.web;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Task per inviare il numero di telefono, il numero di attivazione e l'email e ottenere il numero
 * Simfonia del cliente se esiste. A seconda della risposta del server gestisce l'interfaccia
 * nell'activity chiamante. L'attivazione in questo caso restituisce un codice XML con numero Simfonia
 * e messaggio di errore
 */
public class AccountTask extends AsyncTask<Void, Void, Integer> {

    /* ------------------------------------------- Constants -------------------------------------*/

    private static final String TAG = "SimApp-AccTask";

    /* ------------------------------------ Members declaration ----------------------------------*/

    private AccountCallback callback;
    private String phoneNumber;
    private String activationCode;
    private String email;
    /**
     * These are filled by parsingXML from the Code, Error and Serial elements and read in
     * onPostExecute. Each stays empty when its tag is absent.
     */
    String codeXml = "";
    String errorXml = "";
    String numeroSimfonia = "";

    /* ------------------------------------- Constructor -----------------------------------------*/

    public AccountTask(AccountCallback callback, String phoneNumber, String activationCode, String email){
        this.callback = callback;
        this.phoneNumber = phoneNumber;
        this.activationCode = activationCode;
        this.email = email;
    }

    /* ----------------------------------------- AsyncTask ---------------------------------------*/

    @Override
    protected Integer doInBackground(Void... params) {
        // -1 means no usable reply (timeout, HTTP error or I/O failure). 0 means a reply whose
        // Code is not "00", and 1 means Code "00".
        int ret = -1; // unknown
        InputStream stream = null;
        // Each value is wrapped in parentheses and joined with "-", e.g. (P)-(A)-(E). The e-mail is
        // URL-encoded, since it may hold a "+" that a server would read as a space.
        try {
            //url
            URL url = new URL("https://appmobile.operator.example/cgi-bin/wbc_cv4?appstring="
                    + "("+ phoneNumber + ")"
                    + "-"
                    + "("+ activationCode + ")"
                    + "-"
                    + "(" + Uri.encode(email) + ")");

            Log.i(TAG, "Url:" + url.getPath());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Both timeouts are 10 s. A timeout throws SocketTimeoutException and leaves ret at
            // -1.
            connection.setReadTimeout(10000);     // timeout in milliseconds
            connection.setConnectTimeout(10000);  // timeout in milliseconds
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            // getInputStream throws IOException for HTTP error statuses, so those also end as -1.
            stream = connection.getInputStream();

            // analisi risposta server
            Scanner s = new Scanner(stream);
            // Lines are joined without separators, so the parser receives the reply as one line.
            String response = "";
            while (s.hasNextLine()) {
                response += s.nextLine();
            }

            Log.i(TAG, "Response:" + response);

            // invoca il parsing del codice XML ricevuto in risposta
            try {
                // A malformed document is only logged here. Tags read before the error keep their
                // values, and a Code other than "00" gives ret 0. An IOException from parsing
                // reaches the outer catch instead and gives -1.
                parsingXML(response);
            }
            catch (XmlPullParserException exp) {
                exp.printStackTrace();
            }

            // operazione ok
            ret = (codeXml.equals("00")) ? 1 : 0;

        } catch (SocketTimeoutException sock) {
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
        // This runs on the main thread after doInBackground. Exactly one callback is invoked,
        // chosen by ret.
        if(ret == 1){
            Log.i(TAG, "AccountTask [OK]");
            // invoca la callback con il numero Simfonia ricevuto
            callback.accountOK(numeroSimfonia);
        } else if(ret == 0) {
            Log.i(TAG, "AccountTask [KO]");
            // invoca la callback per la gestione errori server associati all'HTTP response
            callback.accountKO(errorXml);
        } else {
            Log.i(TAG, "AccountTask [ERROR]");
            // invoca la callback per la gestione errori di connessione
            callback.accountError();
        }
    }

    /* ------------------------------------------ Public methods -------------------------------------------*/

    public void parsingXML(String xml) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = null;
        factory = XmlPullParserFactory.newInstance();

        factory.setNamespaceAware(true);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput( new StringReader (xml));

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // After next() the parser is on the element's content, which getText returns.
                    // The next() at the end of the loop then moves past it.
                    if (xpp.getName().equals("Code")){
                        eventType = xpp.next();
                        codeXml  = xpp.getText();
                    } else if (xpp.getName().equals("Serial")){
                        eventType = xpp.next();
                        numeroSimfonia = xpp.getText();
                    } else if (xpp.getName().equals("Error")){
                        // Error text is kept only while Code is not "00", so this check works only
                        // when Code comes before Error in the reply.
                        if (!codeXml.equals("00")){
                            eventType = xpp.next();
                            errorXml = xpp.getText();
                        }
                    }
                    break;
            }

            //If no tag found, take next node
            eventType = xpp.next();
        }
    }

    /* ---------------------------------------- Callback interface -------------------------------*/

    public interface AccountCallback {
        void accountOK(String numero);
        void accountKO(String errore);
        void accountError();
    }
}
