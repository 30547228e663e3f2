/*
 * Passes a caller-chosen message and a destination number through the arguments bundle, reads them
 * back in onCreate, and shows them in an AlertDialog. Its two buttons report to the target
 * fragment. The message is plain text from the caller, so only the button labels come from
 * resources. The target must be set before showing, as both buttons cast getTargetFragment to
 * MyAlertDialogListener.
 */
package com.tallevio.clouditalia.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

/**
 * Yes/no dialog for the call by tones. The answer goes to the target fragment, which must
 * implement MyAlertDialogListener; yes hands back the destination number.
 */
public class MyAlertDialog extends DialogFragment {

    /**
     * Both default to an empty string when their argument key is missing, so the dialog never gets
     * a null message.
     */
    String message, destinationNumber;

    public interface MyAlertDialogListener {
        void onDialogPositiveClick(String receiverPhoneNumber);

        void onDialogNegativeClick();
    }

    /**
     * The keys "message" and "destination_number" must match the ones onCreate reads.
     */
    public static MyAlertDialog newInstance(String message, String destinationNumber) {

        MyAlertDialog fragment = new MyAlertDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("destination_number", destinationNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        message = getArguments().getString("message", "");
        destinationNumber = getArguments().getString("destination_number", "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing number reaches onDialogPositiveClick as an empty string; the negative button
        // hands back nothing.
        builder.setMessage(message)
                .setPositiveButton(R.string.dialog_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((MyAlertDialogListener) getTargetFragment()).onDialogPositiveClick(destinationNumber);
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((MyAlertDialogListener) getTargetFragment()).onDialogNegativeClick();
                    }
                });

        return builder.create();
    }
}
