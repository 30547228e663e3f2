/*
 * Opens the system contact picker as soon as its view is created. On Android 6.0 and later it
 * first asks for the contacts read permission when that is not yet granted. The permission result
 * either opens the picker or shows a toast. The picked entry's display name and number are read
 * from the returned row and handed to the host activity through RubricaCallback. A cancelled pick
 * hands back two empty strings.
 */
package com.tallevio.clouditalia.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.commons.Utils;

public class Rubrica extends Fragment {

    /**
     * These codes tie each result to the call that asked for it: PICK_CONTACT for the picker and
     * REQUEST_PERMISSION for the permission prompt.
     */
    private static final int PICK_CONTACT = 22;
    private static final int REQUEST_PERMISSION = 11;

    private RubricaCallback rubricaCallback;

    public interface RubricaCallback {
        void returnHomeRubrica(String number, String name);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            rubricaCallback = (RubricaCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RubricaCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_rubrica, container, false);

        // Runtime permission checks exist only from API 23. Below that the permission is granted
        // at install, so the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                // The fragment's own requestPermissions is used so the answer comes back to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION);

            } else {

                openContacts();
            }

        } else {

            openContacts();

        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_PERMISSION) {

            // An empty result array, which the platform returns when the prompt is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openContacts();

            } else {

                // On denial the host gets no callback, only the toast.
                Utils.showToast(getActivity(), getResources().getString(R.string.error_permmission_read_contacts));

            }

        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    public void openContacts() {

        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The phone item type makes the picker list phone numbers and return a phone data row,
        // which carries both DISPLAY_NAME and NUMBER.
        pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(pickContact, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case (PICK_CONTACT):

                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);

                    // Only the first row is read, and if there is none, no callback is made at
                    // all.
                    if (cursor.moveToFirst()) {

                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        rubricaCallback.returnHomeRubrica(number, name);
                    }
                    cursor.close();

                } else {

                    // Any non-OK result, such as the user backing out, sends an empty number and
                    // name so the host can react to the cancel.
                    rubricaCallback.returnHomeRubrica("", "");
                }

                break;
        }
    }
}
