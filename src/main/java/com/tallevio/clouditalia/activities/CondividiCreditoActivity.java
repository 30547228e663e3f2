package com.tallevio.clouditalia.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.adapters.CondividiCreditoAdapter;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.fragments.CodeDialog;
import com.tallevio.clouditalia.web.DeleteShareCreditTask;
import com.tallevio.clouditalia.web.GetShareCreditTask;
import com.tallevio.clouditalia.web.ShareCreditTask;
import com.tallevio.clouditalia.web.ValidateShareCreditTask;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Screen for sharing credit with other numbers. It lists the current shares, adds a share through
 * a request plus a 5-character confirmation code, and removes a share by list position. Each
 * server task reports back through the Error, KO and OK callbacks below.
 */
public class CondividiCreditoActivity  extends AppCompatActivity implements View.OnClickListener,
        CondividiCreditoAdapter.CondividiCreditoInterface, GetShareCreditTask.GetShareCreditCallback,
        ShareCreditTask.ShareCreditCallback, CodeDialog.CodeDialogCallback, ValidateShareCreditTask.ValidateShareCreditCallback,
        DeleteShareCreditTask.DeleteShareCreditCallback {

    // Cose dati locali
    String phoneNumber;
    String activationCode;
    String phoneNumberShared;

    // Grafica
    EditText etPhoneNumber;
    TextView tvCondividiCon;

    // Roba per la lista
    ArrayList<String> listElements;
    CondividiCreditoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aggiorno la risorsa per la lingua scelta
        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_condividi_credito);
        final Button bVerifica = findViewById(R.id.bVerifica);
        bVerifica.setOnClickListener(this);

        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        tvCondividiCon = findViewById(R.id.tvCondividiCon);

        // Prendo il numero di cellulare e il codice di attivazione locali
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Empty when nothing is stored; the empty values are still passed to every task.
        phoneNumber = settings.getString("phone_number", "");
        activationCode = settings.getString("activation_code", "");

        // Metto tutto nell'adapter
        // Associo la lista e l'adapter
        ListView list = findViewById(R.id.lvPhoneNumbers);
        listElements = new ArrayList<>();
        adapter = new CondividiCreditoAdapter(this, listElements);
        list.setAdapter(adapter);

        // Faccio partire un task che mi dice a chi ho condiviso il credito
        if (Utils.isConnected(this)) {
            // The list stays empty until getShareCreditOK fills it.
            new GetShareCreditTask(this, phoneNumber, activationCode).execute();
        } else {
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }



    }

    // Errore di connessione
    @Override
    public void getShareCreditError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    // Risposta dal server con errore del sistema
    @Override
    public void getShareCreditKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void getShareCreditOK(String result) {
        // Mi pareso l'xml e cerco i numeri di telefono
        String resultStringXml = parsingXmlNumberShared(result);
        // Se è vuoto non ho condiviso ancora con nessuno
        if (resultStringXml.equals("")) {
            tvCondividiCon.setText(Html.fromHtml(getResources().getString(R.string.condividi_condiviso_con_nessuno)));
        } else {
            tvCondividiCon.setText(Html.fromHtml(getResources().getString(R.string.condividi_stai)));
            // Numeri a 10 cifre concatenati
            for (int i = 0; i <= resultStringXml.length() - 10; i = i + 10 ) {
                // Each pass takes 10 characters, e.g. "33312345673471234567" gives two entries. A
                // trailing run shorter than 10 characters is ignored.
                String element = resultStringXml.substring(i, i + 10);
                // Aggiungo l'elemento alla lista
                addListPhoneNumber(element);
            }
        }
    }

    /**
     * Returns the text of the last text node in the document, so if several are present only one
     * value is kept. On a parse or read error it returns whatever was read so far, or "" if
     * nothing was read.
     */
    private String parsingXmlNumberShared(String response) {
        String textResponse = "";

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();

            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        Log.d("SimApp", "result Xml " + xpp.getText());
                        textResponse = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:

                        break;

                }
                eventType = xpp.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return textResponse;
    }

    // Per interagire con la scheda della lista
    private void addListPhoneNumber(String phoneNumber) {
        listElements.add(phoneNumber);
        adapter.notifyDataSetChanged();
    }

    // Click sui vari pulsanti della pagina
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Length is checked before the prefix; both failures show the same message.
            case R.id.bVerifica:
                hideKeyboards();
                // Controllo la connessione
                if (Utils.isConnected(this)) {
                    // Controllo i dati
                    if (!checkLengthNumber()) {
                        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_phone_number));
                    } else if (!checkNumberFormat()) {
                        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_phone_number));
                    } else {
                        // Stored only once both checks pass. The confirmation and success
                        // callbacks read this field, so a later valid click replaces the number
                        // being confirmed.
                        phoneNumberShared = etPhoneNumber.getText().toString();
                        // Faccio partire il task
                        // Passo il phone_number e il activation_code che servono per l'autenticazione
                        new ShareCreditTask(this, phoneNumber, activationCode, phoneNumberShared).execute();
                    }
                } else {
                    Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
                }
                break;
        }
    }

    private boolean checkLengthNumber() {
        // Exactly 10 characters; they are not checked for being digits.
        if (etPhoneNumber.getText().toString().length() == 10) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkNumberFormat() {
        // Only the first character is checked.
        if (etPhoneNumber.getText().toString().startsWith("3")) {
            return true;
        } else {
            return false;
        }
    }

    // Risposta da quello che condivide il credito
    // Ricevuto errore per la connessione
    @Override
    public void shareCreditError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    // Risposta per condivisione fallita
    @Override
    public void shareCreditKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.condividi_fallito));
    }

    // Risposta conferma numero di cellulare dal server
    @Override
    public void shareCreditOK() {
        // Faccio partire la dialog sull'inserimento del codice
        showCodeDialog();
    }

    /**
     * Shows the code entry dialog; the entered code arrives in onDialogCodeClick.
     */
    private CodeDialog showCodeDialog() {
        CodeDialog codeDialog = CodeDialog.newInstance();
        if (getSupportFragmentManager() != null) {
            codeDialog.show(getSupportFragmentManager(), null);
        }
        return codeDialog;
    }

    // Risposta dalla dialog dei codici
    @Override
    public void onDialogCodeClick(String shareCode) {
        if (Utils.isConnected(this)) {
            // Controllo il codice
            if (!checkCodeLength(shareCode)) {
                Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_wrong_code));
            } else {
                // Parte la verifica del codice
                new ValidateShareCreditTask(this, phoneNumber, activationCode, phoneNumberShared, shareCode).execute();
            }
        } else {
            // Errore sulla connessione
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }
    }

    private boolean checkCodeLength(String shareCode) {
        // Exactly 5 characters; the content is not checked.
        if (shareCode.length() == 5) {
            return true;
        } else {
            return false;
        }
    }

    // Risposte dal task di verifica codice e numero
    // Errore di connessione
    @Override
    public void validateShareCreditError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    // Errore di server di tipo generico
    @Override
    public void validateShareCreditKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    // Tutto bene e quindi faccio la lista con il nuovo numero
    @Override
    public void validateShareCreditOK() {
        // The list is then extended locally, without reloading it from the server.
        Utils.showDialog(this, Constants.DIALOG_SUCCESS, getResources().getString(R.string.success_congratulation), getResources().getString(R.string.condividi_condiviso_con, " <b>" + phoneNumberShared + "</b>"));
        // COsi i numeri di telefono sono agganciati alla listview e all'adapter
        addListPhoneNumber(phoneNumberShared);
    }

    @Override
    public void deleteElement(int position) {
        // The number travels with the task so deleteShareCreditOK removes it wherever its row is by then.
        if (Utils.isConnected(this)) {
            // Faccio partire il task di cancellazione del numero

            new DeleteShareCreditTask(this, phoneNumber, activationCode, listElements.get(position)).execute();

        } else {
            Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }
    }

    @Override
    public void deleteShareCreditError() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void deleteShareCreditKO() {
        Utils.showDialog(this, Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    /**
     * The deleted number comes back from its task, so a second delete tapped before the first
     * reply still removes its own number, however the rows have moved since.
     */
    @Override
    public void deleteShareCreditOK(String phoneNumberShared) {
        // Mostro il messaggio
        Utils.showDialog(this, Constants.DIALOG_SUCCESS, getResources().getString(R.string.success_congratulation), getResources().getString(R.string.condividi_rimosso, " <b>" + phoneNumberShared + "</b>"));
        // Rimuovo il numero dalla listview
        removeListPhoneNumber(phoneNumberShared);
    }

    private void removeListPhoneNumber(String phoneNumberShared) {
        // remove(Object) removes the first row holding this number.
        listElements.remove(phoneNumberShared);
        adapter.notifyDataSetChanged();
    }

    // Nascondo la tastiera
    private void hideKeyboards() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
    }

}
