/*
 * Screen for entering a recharge code. When the view is built, it reads the phone number and
 * activation code from shared preferences. On the proceed button it checks connectivity and then
 * code length before starting an AssociationTask with all three values. The task reports back
 * through the three AssociationCallback methods, each of which shows an error or success dialog
 * through Utils.showDialog. The info icon and purchase button ask the host activity, via
 * RicaricaCallback, to open another page identified by a Constants value.
 */
package com.tallevio.clouditalia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.web.AssociationTask;

public class Ricarica extends Fragment implements View.OnClickListener, AssociationTask.AssociationCallback {

    /**
     * Held as a field because checkCodeLength, hideKeyboards and the task start all read it after
     * onCreateView.
     */
    EditText etCode;

    /**
     * Filled in onCreateView with empty-string defaults, so the task receives empty values if
     * these preferences were never written.
     */
    String phoneNumber, activationCode;

    private RicaricaCallback ricaricaCallback;

    public interface RicaricaCallback {
        /**
         * The index is a Constants.RICARICA_* value.
         */
        void openNewPage(int index);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            ricaricaCallback = (RicaricaCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RicaricaCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_ricarica, container, false);

        etCode = rootView.findViewById(R.id.etCode);
        ImageView ivInfo = rootView.findViewById(R.id.ivInfo);
        Button bProcedi = rootView.findViewById(R.id.bProcedi);
        Button bAcquista = rootView.findViewById(R.id.bAcquista);

        ivInfo.setOnClickListener(this);
        bProcedi.setOnClickListener(this);
        bAcquista.setOnClickListener(this);

        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        phoneNumber = sharedPreferences.getString("phone_number", "");
        activationCode = sharedPreferences.getString("activation_code", "");

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ivInfo:

                ricaricaCallback.openNewPage(Constants.RICARICA_INFO);
                break;

            case R.id.bProcedi:

                // The keyboard is closed first so it does not cover whichever dialog follows.
                hideKeyboards();

                // Connectivity is checked before length, so with no connection the user sees the
                // connection error even for a malformed code.
                if (Utils.isConnected(getActivity())) {

                    if (checkCodeLength()) {

                        // The code is read from the field at click time, not cached, so edits made
                        // up to the tap are included.
                        new AssociationTask(this, phoneNumber, activationCode, etCode.getText().toString()).execute();

                    } else {

                        // getActivity() is null once the fragment is detached, so dialogs are
                        // shown only while it is attached.
                        if (getActivity() != null) {

                            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, getResources().getString(R.string.error_invalid_pin_title), getResources().getString(R.string.error_invalid_pin));
                        }
                    }

                } else {

                    if (getActivity() != null) {

                        // The empty title makes CustomDialog hide its title view, leaving only the
                        // message.
                        Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
                    }
                }
                break;

            case R.id.bAcquista:

                ricaricaCallback.openNewPage(Constants.RICARICA_CREDITO);
                break;
        }
    }

    /**
     * Accepts exactly 12 characters of any kind: 11 or 13 fail, twelve letters pass, and spaces
     * count too.
     */
    private boolean checkCodeLength() {
        return etCode.getText().toString().length() == 12;
    }

    private void hideKeyboards() {
        // etCode's window token identifies the window whose soft keyboard is hidden, so the view
        // must be attached.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etCode.getWindowToken(), 0);
    }

    @Override
    public void associationError() {

        // Shows the same connection-error dialog as the offline branch of onClick, so the user
        // sees one message for both cases.
        if (getActivity() != null) {

            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }
    }

    @Override
    public void associationKO() {

        if (getActivity() != null) {

            // Here the title carries the unknown-PIN text and the body carries the call-support
            // message.
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, getResources().getString(R.string.error_unknown_pin), getResources().getString(R.string.error_call_support));
        }
    }

    @Override
    public void associationOK() {

        if (getActivity() != null) {

            Utils.showDialog(getActivity(), Constants.DIALOG_SUCCESS, getResources().getString(R.string.success_congratulation), getResources().getString(R.string.ricarica_successo));
        }
    }
}
