/*
 * Carries a list position from the caller to the yes/no answer. newInstance stores the position in
 * the arguments bundle, which the fragment manager keeps across recreation, and onCreate reads it
 * back into the field. The dialog's two buttons then report to the target fragment. The caller has
 * to set that target before showing the dialog, since both buttons cast getTargetFragment to
 * DeleteDialogListener.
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
 * Asks whether to delete the recent call at a list position. The answer goes to the target
 * fragment, which must implement DeleteDialogListener; yes hands back the position.
 */
public class DeleteFragment extends DialogFragment {

    /**
     * Holds -1 when the arguments have no "position" key.
     */
    int position;

    public interface DeleteDialogListener {
        void onDialogPositiveClick(int position);

        void onDialogNegativeClick();
    }

    public static DeleteFragment newInstance(int position) {

        DeleteFragment fragment = new DeleteFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads back.
        args.putInt("position", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        position = getArguments().getInt("position", -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Neither listener calls dismiss, because AlertDialog buttons close the dialog by
        // themselves after their listener runs.
        builder.setMessage(R.string.recenti_elimina)
                .setPositiveButton(R.string.dialog_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((DeleteDialogListener) getTargetFragment()).onDialogPositiveClick(position);
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((DeleteDialogListener) getTargetFragment()).onDialogNegativeClick();
                    }
                });

        return builder.create();
    }
}
