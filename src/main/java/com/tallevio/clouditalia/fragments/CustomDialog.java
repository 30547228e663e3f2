/*
 * Builds an alert dialog from a type code, a title and a message. newInstance puts all three in a
 * Bundle, and onCreate reads them back, so they survive the fragment being recreated.
 * onCreateDialog inflates a custom layout and hides the title when it is empty. It then picks an
 * icon or a spinner by type and fills the message through setDialogText. The icon is the only view
 * given a click handler, and clicking it dismisses the dialog.
 */
package com.tallevio.clouditalia.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;

public class CustomDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateDialog, so setDialogText must not run before that or it dereferences null.
     */
    TextView tvDialogMessage;
    int type;
    String title, text;

    CustomDialog fragment;

    /**
     * Arguments go into a Bundle rather than a constructor so the framework can rebuild the
     * fragment with the same values. Pass an empty title to hide the title view.
     */
    public static CustomDialog newInstance(int type, String title, String text) {

        CustomDialog fragment = new CustomDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("text", text);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getString with a default returns that default for missing or null values, so
        // title and text are never null here.
        type = getArguments().getInt("type", 0);
        title = getArguments().getString("title", "");
        text = getArguments().getString("text", "");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the view is handed to the builder below rather than
        // attached here.
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);

        TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
        ImageView ivDialog = dialogView.findViewById(R.id.ivDialog);
        ivDialog.setOnClickListener(this);
        tvDialogMessage = dialogView.findViewById(R.id.tvDialogMessage);
        ProgressBar pbDialog = dialogView.findViewById(R.id.pbDialog);
        // Tints the spinner's indeterminate drawable with the primary color. The spinner itself
        // only becomes visible in the progress case.
        pbDialog.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // The title is hidden before the switch, so an empty title stays hidden even though each
        // case still calls setText with it.
        if (title.equals("")) {
            tvDialogTitle.setVisibility(View.GONE);
        }

        // A type matching none of the five cases sets no icon, no title text and no message,
        // leaving the layout's defaults in place.
        switch (type) {

            // alert
            case Constants.DIALOG_ALERT:

                tvDialogTitle.setText(title);
                ivDialog.setImageResource(R.drawable.ico_popup_alert);
                setDialogText();
                break;

            // info
            case Constants.DIALOG_INFO:

                tvDialogTitle.setText(title);
                ivDialog.setImageResource(R.drawable.ico_popup_info);
                setDialogText();
                break;

            // success
            case Constants.DIALOG_SUCCESS:

                tvDialogTitle.setText(title);
                ivDialog.setImageResource(R.drawable.ico_popup_ok);
                setDialogText();
                break;

            // error
            case Constants.DIALOG_ERROR:

                tvDialogTitle.setText(title);
                ivDialog.setImageResource(R.drawable.ico_popup_ko);
                setDialogText();
                break;

            // loading
            case Constants.DIALOG_PROGRESS:

                tvDialogTitle.setText(title);
                // The spinner takes the icon's place, so a progress dialog has no visible icon to
                // tap and onClick never dismisses it.
                ivDialog.setVisibility(View.GONE);
                pbDialog.setVisibility(View.VISIBLE);
                setDialogText();
                break;

        }

        builder.setView(dialogView);

        return builder.create();

    }

    /**
     * Only text containing the exact tag <b> is parsed as HTML. For example, "a <i>b</i>" is shown
     * with its tags as literal characters, while "a <b>b</b>" shows b in bold.
     */
    public void setDialogText() {

        if (text.contains("<b>")) {

            tvDialogMessage.setText(Html.fromHtml(text));

        } else {

            tvDialogMessage.setText(text);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ivDialog:

                dismiss();
                break;
        }
    }
}
