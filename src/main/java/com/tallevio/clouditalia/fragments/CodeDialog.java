/*
 * Builds an AlertDialog around the dialog_code layout, which carries its own Confirm button
 * instead of the builder's buttons. So the fragment listens for that click itself and closes the
 * dialog with dismiss.
 */
package com.tallevio.clouditalia.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

/**
 * Asks for the share code. Confirm hands the code, as typed, to the host activity, which must
 * implement CodeDialogCallback, and closes the dialog.
 */
public class CodeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateDialog and read in onClick, so it is valid only while the dialog exists.
     */
    EditText etCode;

    public interface CodeDialogCallback {
        void onDialogCodeClick(String shareCode);
    }

    public static CodeDialog newInstance() {

        return new CodeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Runs before the builder, so the title and the inflated layout use the updated resources.
        Utils.updateLocaleResources(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because AlertDialog places the view in its own container.
        View dialogView = inflater.inflate(R.layout.dialog_code, null);

        etCode = dialogView.findViewById(R.id.etCode);
        Button bConferma = dialogView.findViewById(R.id.bConferma);
        bConferma.setOnClickListener(this);

        builder.setTitle(R.string.code_titolo);
        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Only the Confirm button is registered. The typed text is passed on unchecked, so an
            // empty field arrives as an empty string.
            case R.id.bConferma:

                ((CodeDialogCallback) getActivity()).onDialogCodeClick(etCode.getText().toString());
                // Closes the dialog only after the host's callback has run.
                dismiss();
                break;
        }
    }
}
