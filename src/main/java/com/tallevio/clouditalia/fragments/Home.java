/*
 * Drives the dialer screen: a keypad builds the number in tvNumberTyped, and the call button
 * routes it by the saved callType and by connectivity. When online, CallBackTask or LocalCallTask
 * runs behind a progress dialog, and their callbacks finish the call. When offline, the phone
 * dialer is started directly, with the request appended as DTMF digits. The contacts loader fills
 * rubricaObjectList so addToRecenti can name unknown numbers. The callEnd flag, set once a call is
 * placed, makes onStart delay the credit refresh done through CreditoTask.
 */
package com.tallevio.clouditalia.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.activities.SettingsActivity;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.dataclasses.RubricaObject;
import com.tallevio.clouditalia.db.RecentiDataSource;
import com.tallevio.clouditalia.web.CallBackTask;
import com.tallevio.clouditalia.web.CreditoTask;
import com.tallevio.clouditalia.web.InfoTariffaTask;
import com.tallevio.clouditalia.web.LocalCallTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The fragment is its own click listener, contacts loader callback, and listener for every network
 * task and for the confirmation dialog, so all replies come back to methods on this instance.
 */
public class Home extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, CreditoTask.CreditoCallback, InfoTariffaTask.InfoTariffaCallback, CallBackTask.CallBackCallback, LocalCallTask.LocalCallCallback, MyAlertDialog.MyAlertDialogListener {

    /**
     * Request codes tell onRequestPermissionsResult which action to resume once the user answers
     * the permission prompt.
     */
    private static final int REQUEST_PERMISSION_READ_CONTACTS = 20; /* Contactor */
    private static final int REQUEST_PERMISSION_CALL_PHONE_LOCAL = 21;
    private static final int REQUEST_PERMISSION_CALL_PHONE_DTMF = 22;

    /* Navigation Activity - Settings Activity */
    private static final int REQUEST_CODE_TRANSLATE = 111;
    /**
     * Compared with the resultCode that SettingsActivity returns; only RESULT_CODE_OK triggers a
     * rebuild in onActivityResult.
     */
    public static final int RESULT_CODE_OK = 1;
    public static final int RESULT_CODE_KO = -1;

    /**
     * Backs call_type and the account settings; it is assigned in onCreateView, so it is null
     * before the view exists.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Host activity, cast in onAttach; showHelpTutorial passes the showcase coordinates to it.
     */
    private HomeCallback homeCallback;

    /**
     * Handler used to execute code after specified time
     */
    Handler handler;
    /**
     * Pending delayed credit refresh posted by onStart after a call; kept so onPause can cancel
     * it.
     */
    Runnable creditRunnable;

    /**
     * Object used to get text from clipboard
     */
    ClipboardManager clipboard;

    /**
     * Object used to handle current dialog
     */
    CustomDialog currentDialog;

    /**
     * Views of HomeFragment
     */
    TextView tvCredit;
    ImageView ivSettings, ivInfo, ivPaste;
    TextView tvNumberTyped;
    ImageView ivCallType;
    TextView tvCallBack;
    TextView tvLocalCall;

    /**
     * Settings variables
     */
    String settingsPhoneNumber;
    /**
     * Read once in onCreateView; a change made in SettingsActivity reaches this fragment only
     * through the recreate in onActivityResult.
     */
    String settingsActivationCode;
    String settingsNumeroSimfonia;
    String settingsLanguage;

    /**
     * Phone number passed in the fragment arguments
     */
    String phoneNumber = "";
    /**
     * Contact Name if user cliks on number in contact list
     */
    String contactName = "";

    /**
     * Call Type = 1 (CallBack) 0 (Local Call)
     */
    int callType = Constants.CALL_TYPE_CALLBACK;

    /**
     * SF number called directly, also used with DTMF functionality
     */
    public static final String DIRECT_CALL_GEO_NUMBER_SF = "0600000000";

    /* Cursor - Contactor */
    private static final String[] PROJECTION =
            {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };

    /**
     * Null until the contacts loader first finishes, and it stays null if READ_CONTACTS is
     * refused, so every reader must check it.
     */
    List<RubricaObject> rubricaObjectList;

    /**
     * Sort order and selection of the contacts query
     */
    private static final String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC ";
    private static final String SELECTION = null;
    /**
     * An empty argument array paired with the null SELECTION makes the loader return every phone
     * row.
     */
    private String[] selectionArgs = {};

    /**
     * Set once a call is handed off; onStart reads it and clears it to decide whether the credit
     * refresh is delayed.
     */
    boolean callEnd = false;

    /**
     * Override OnAttach to init the listener reference
     *
     * @param context Activity Context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement HomeCallback fails here, with a message naming it,
            // instead of failing later in showHelpTutorial.
            homeCallback = (HomeCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement HomeCallback");
        }
    }

    /**
     * Implement this method to manage callback from HomeFragment
     */
    public interface HomeCallback {
        /**
         * Receives the twelve showcase values built in showHelpTutorial.
         */
        void showHelp(int[] showcaseParameters);
    }

    /**
     * The arguments are the only way the number and contact name reach onCreate. A null value is
     * stored as null, and getString then falls back to the empty default.
     */
    public static Home newInstance(String phoneNumber, String contactName) {

        Home myFragment = new Home();

        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        args.putString("contactName", contactName);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; a fragment created without them fails here.
        phoneNumber = getArguments().getString("phoneNumber", "");
        contactName = getArguments().getString("contactName", "");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        Utils.updateLocaleResources(getActivity());
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        // Get clipboard manager object.
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        tvNumberTyped = v.findViewById(R.id.tvNumberTyped);
        tvNumberTyped.setText(phoneNumber);

        ivCallType = v.findViewById(R.id.ivCallType);
        ivCallType.setOnClickListener(this);
        tvCallBack = v.findViewById(R.id.tvCallBack);
        tvLocalCall = v.findViewById(R.id.tvLocalCall);

        // The saved call type picks the switch image and the label colors. Any stored value other
        // than CALL_TYPE_CALLBACK is shown as local.
        callType = sharedPreferences.getInt("call_type", Constants.CALL_TYPE_CALLBACK);
        if (callType == Constants.CALL_TYPE_CALLBACK) {
            ivCallType.setImageResource(R.drawable.switch_callback);
            tvCallBack.setTextColor(getResources().getColor(R.color.textLight));
            tvLocalCall.setTextColor(getResources().getColor(R.color.textDark));
        } else {
            ivCallType.setImageResource(R.drawable.switch_local);
            tvCallBack.setTextColor(getResources().getColor(R.color.textDark));
            tvLocalCall.setTextColor(getResources().getColor(R.color.textLight));
        }

        settingsPhoneNumber = sharedPreferences.getString("phone_number", "");
        settingsActivationCode = sharedPreferences.getString("activation_code", "");
        settingsNumeroSimfonia = sharedPreferences.getString("numero_simfonia", "");
        settingsLanguage = sharedPreferences.getString("language", "");

        tvCredit = v.findViewById(R.id.tvCredit);

        ivSettings = v.findViewById(R.id.ivSettings);
        ivSettings.setOnClickListener(this);

        ivPaste = v.findViewById(R.id.ivPaste);
        ivPaste.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        ivInfo = v.findViewById(R.id.ivInfo);
        TextView tvInfo = v.findViewById(R.id.tvInfo);

        ImageButton ib1 = v.findViewById(R.id.b1);
        ImageButton ib2 = v.findViewById(R.id.b2);
        ImageButton ib3 = v.findViewById(R.id.b3);
        ImageButton ib4 = v.findViewById(R.id.b4);
        ImageButton ib5 = v.findViewById(R.id.b5);
        ImageButton ib6 = v.findViewById(R.id.b6);
        ImageButton ib7 = v.findViewById(R.id.b7);
        ImageButton ib8 = v.findViewById(R.id.b8);
        ImageButton ib9 = v.findViewById(R.id.b9);
        ImageButton ib0 = v.findViewById(R.id.b0);
        ImageButton ibPiu = v.findViewById(R.id.bPiu);
        ImageButton ibDelete = v.findViewById(R.id.bDelete);
        ImageButton ibCall = v.findViewById(R.id.bCall);

        ImageView ivHelp = v.findViewById(R.id.ivHelp);
        TextView tvHelp = v.findViewById(R.id.tvHelp);

        ivPaste.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
        tvInfo.setOnClickListener(this);
        ib1.setOnClickListener(this);
        ib2.setOnClickListener(this);
        ib3.setOnClickListener(this);
        ib4.setOnClickListener(this);
        ib5.setOnClickListener(this);
        ib6.setOnClickListener(this);
        ib7.setOnClickListener(this);
        ib8.setOnClickListener(this);
        ib9.setOnClickListener(this);
        ib0.setOnClickListener(this);
        ibPiu.setOnClickListener(this);
        ibDelete.setOnClickListener(this);
        ibCall.setOnClickListener(this);
        tvHelp.setOnClickListener(this);
        ivHelp.setOnClickListener(this);

        // Created on the UI thread here, so the delayed credit refresh also runs on that thread.
        handler = new Handler();

        /* Contactor */
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // request permission in order to read contacts
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION_READ_CONTACTS);
            } else {
                // permission already granted, initialize the loader manager to load the cursor with the phone numbers
                getLoaderManager().initLoader(0, null, this);
            }
        } else {
            // Pre-Marshmallow
            getLoaderManager().initLoader(0, null, this);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // After a call (callEnd), the credit shows a placeholder and is fetched 15000 ms (15 s)
        // later instead of at once. Clearing the flag makes the next start fetch immediately.
        if (!callEnd) {
            getCredito();
        } else {
            tvCredit.setText("€ -");
            callEnd = false;
            creditRunnable = new Runnable() {
                @Override
                public void run() {
                    getCredito();
                }
            };
            handler.postDelayed(creditRunnable, 15000);
        }

        // Rechecked on every start because the clipboard may have changed while the fragment was
        // hidden.
        enablePaste();
    }

    /**
     * Shows the paste button only when the clipboard holds text shaped like a phone number.
     */
    private void enablePaste() {
        // matches() requires the whole text to fit: optional groups (a + prefix, a bracketed 2–3
        // digit code, or 2–4 digits), then two runs of 3–4 digits. Example: "+39 333 1234567"
        // passes as "+39 ", "333 ", "123" and "4567"; "abc" fails, and the button is hidden.
        String regexStr = "^\\s?((\\+[1-9]{1,4}[ \\-]*)|(\\([0-9]{2,3}\\)[ \\-]*)|([0-9]{2,4})[ \\-]*)*?[0-9]{3,4}?[ \\-]*[0-9]{3,4}?\\s?";
        Pattern p = Pattern.compile(regexStr);
        if (clipboard.hasPrimaryClip()) {
            // Only the first item of the primary clip is checked; the paste click reads the same
            // item.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item.getText() != null && p.matcher(item.getText()).matches())
                ivPaste.setVisibility(View.VISIBLE);
            else
                ivPaste.setVisibility(View.GONE);
        } else {
            ivPaste.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending refresh so it cannot fire while paused; the next onStart either
        // fetches at once or posts a new one.
        if (creditRunnable != null)
            handler.removeCallbacks(creditRunnable);
    }

    /* Contactor */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each code resumes the action that asked for the permission, and a denial only shows an
        // error dialog, so the user must tap again. The DTMF case rereads tvNumberTyped, so it
        // dials whatever is on screen when the user answers.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    getLoaderManager().initLoader(0, null, this);
                } else {
                    if (getActivity() != null)
                        Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_permmission_read_contacts));
                }
                break;
            }
            /*
            Request for Local Call
             */
            case REQUEST_PERMISSION_CALL_PHONE_LOCAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    makeLocalCall();
                } else {
                    if (getActivity() != null)
                        Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_permmission_call_phone));
                }
                break;
            }
            /*
            Request for DTMF Call
             */
            case REQUEST_PERMISSION_CALL_PHONE_DTMF: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    makeDTMFCall(normalizePhoneNumber(tvNumberTyped.getText().toString()));
                } else {
                    if (getActivity() != null)
                        Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_permmission_call_phone));
                }
                break;
            }
            // other 'case' lines to check for other permissions this app might request
            default: {
                // Unknown codes go to the superclass so other requests are not swallowed.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Sends the stored account values to CreditoTask, whose reply arrives in creditoOK, creditoKO
     * or creditoError. Offline, only an error dialog appears and tvCredit keeps its text.
     */
    public void getCredito() {
        if (Utils.isConnected(getActivity())) {
            new CreditoTask(this, settingsPhoneNumber, settingsNumeroSimfonia, settingsActivationCode).execute();
        } else {
            if (getActivity() != null)
                Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
        }
    }

    @Override
    public void creditoError() {
        // An error reply maps to the connection message and a KO reply to the server message, the
        // same split every task callback here uses.
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void creditoKO() {
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void creditoOK(String result) {
        // Example: "EUR 12,50" becomes "€ 12,50". NOABIL keeps the current text, NOACCOUNT shows a
        // dialog, and any other reply is ignored.
        if (result.contains("EUR")) {
            result = result.replace("EUR ", "");
            tvCredit.setText("€ " + result);
        } else if (result.equals("NOABIL")) {
            // nothing to show
        } else if (result.equals("NOACCOUNT")) {
            if (getActivity() != null)
                Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.home_noaccount));
        }
    }

    @Override
    public void onClick(View v) {

        // Keypad buttons append one character. Every edit clears contactName, since the number may
        // no longer be that contact's, so addToRecenti looks the name up again.
        switch (v.getId()) {
            // Click on 1, 2, 3, 4, 5, 6, 7, 8, 9, 0
            case R.id.b1:
                tvNumberTyped.setText(tvNumberTyped.getText() + "1");
                contactName = "";
                break;
            case R.id.b2:
                tvNumberTyped.setText(tvNumberTyped.getText() + "2");
                contactName = "";
                break;
            case R.id.b3:
                tvNumberTyped.setText(tvNumberTyped.getText() + "3");
                contactName = "";
                break;
            case R.id.b4:
                tvNumberTyped.setText(tvNumberTyped.getText() + "4");
                contactName = "";
                break;
            case R.id.b5:
                tvNumberTyped.setText(tvNumberTyped.getText() + "5");
                contactName = "";
                break;
            case R.id.b6:
                tvNumberTyped.setText(tvNumberTyped.getText() + "6");
                contactName = "";
                break;
            case R.id.b7:
                tvNumberTyped.setText(tvNumberTyped.getText() + "7");
                contactName = "";
                break;
            case R.id.b8:
                tvNumberTyped.setText(tvNumberTyped.getText() + "8");
                contactName = "";
                break;
            case R.id.b9:
                tvNumberTyped.setText(tvNumberTyped.getText() + "9");
                contactName = "";
                break;
            case R.id.b0:
                tvNumberTyped.setText(tvNumberTyped.getText() + "0");
                contactName = "";
                break;
            case R.id.bPiu:
                tvNumberTyped.setText(tvNumberTyped.getText() + "+");
                contactName = "";
                break;
            // Click on Delete
            case R.id.bDelete:
                // When start equals end, the last character is removed. Otherwise the selected
                // range is deleted; e.g. "12345" with selection 1 to 3 becomes "145".
                if (!tvNumberTyped.getText().toString().equalsIgnoreCase("")) {
                    String temp = tvNumberTyped.getText().toString();
                    int start = tvNumberTyped.getSelectionStart();
                    int end = tvNumberTyped.getSelectionEnd();
                    if (start == end) {
                        tvNumberTyped.setText(temp.substring(0, temp.length() - 1));
                    } else {
                        StringBuffer sb = new StringBuffer(temp);
                        sb.delete(start, end);
                        tvNumberTyped.setText(sb);
                    }
                }
                contactName = "";
                break;
            // Click on Call
            case R.id.bCall:
                // Online, the number goes to the matching server task behind a progress dialog
                // kept in currentDialog. Offline, it falls back to makeDTMFCall after the
                // CALL_PHONE check. Both offline branches use the DTMF request code, and
                // makeDTMFCall itself branches on callType.
                if (callType == Constants.CALL_TYPE_CALLBACK) {
                    if (Utils.isConnected(getActivity())) {
                        if (getActivity() != null)
                            currentDialog = Utils.showDialog(getActivity(), Constants.DIALOG_PROGRESS, "", getResources().getString(R.string.home_call_progress));
                        // The number is sent normalized, e.g. "+39 333 1234567" goes as
                        // "3331234567", while the raw on-screen text is what callBackOK later
                        // records.
                        new CallBackTask(this, settingsPhoneNumber, settingsNumeroSimfonia, normalizePhoneNumber(tvNumberTyped.getText().toString()), settingsActivationCode).execute();
                    } else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            // Marshmallow+
                            if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                // request permission in order to make calls
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION_CALL_PHONE_DTMF);
                            } else {
                                // permission already granted, make the call
                                makeDTMFCall(normalizePhoneNumber(tvNumberTyped.getText().toString()));
                            }
                        } else {
                            // Pre-Marshmallow
                            makeDTMFCall(normalizePhoneNumber(tvNumberTyped.getText().toString()));
                        }
                    }
                } else {
                    if (Utils.isConnected(getActivity())) {
                        if (getActivity() != null)
                            currentDialog = Utils.showDialog(getActivity(), Constants.DIALOG_PROGRESS, "", getResources().getString(R.string.home_call_progress));
                        new LocalCallTask(this, settingsPhoneNumber, normalizePhoneNumber(tvNumberTyped.getText().toString())).execute();
                    } else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            // Marshmallow+
                            if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                // request permission in order to make calls
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION_CALL_PHONE_DTMF);
                            } else {
                                // permission already granted, make the call
                                makeDTMFCall(normalizePhoneNumber(tvNumberTyped.getText().toString()));
                            }
                        } else {
                            // Pre-Marshmallow
                            makeDTMFCall(normalizePhoneNumber(tvNumberTyped.getText().toString()));
                        }
                    }
                }
                break;
            // Click on SettingsActivity button
            case R.id.ivSettings:
                // The result arrives in onActivityResult, which rebuilds the screen when
                // SettingsActivity returns RESULT_CODE_OK.
                startActivityForResult(new Intent(getActivity(), SettingsActivity.class), REQUEST_CODE_TRANSLATE);
                break;
            // Click on Paste button
            case R.id.ivPaste:
                // Reads the first item of the primary clip, the one enablePaste matched when it
                // made this button visible.
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                tvNumberTyped.setText(item.getText());
                break;
            // Click on Call Type
            case R.id.ivCallType:
                // Image, label colors, field and call_type preference change together, so the next
                // onCreateView restores the same state; commit() writes synchronously.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (callType == Constants.CALL_TYPE_CALLBACK) {
                    ivCallType.setImageResource(R.drawable.switch_local);
                    tvCallBack.setTextColor(getResources().getColor(R.color.textDark));
                    tvLocalCall.setTextColor(getResources().getColor(R.color.textLight));
                    callType = Constants.CALL_TYPE_LOCAL;
                    editor.putInt("call_type", Constants.CALL_TYPE_LOCAL);
                    editor.commit();
                } else {
                    ivCallType.setImageResource(R.drawable.switch_callback);
                    tvCallBack.setTextColor(getResources().getColor(R.color.textLight));
                    tvLocalCall.setTextColor(getResources().getColor(R.color.textDark));
                    callType = Constants.CALL_TYPE_CALLBACK;
                    editor.putInt("call_type", Constants.CALL_TYPE_CALLBACK);
                    editor.commit();
                }
                break;
            // Click on Tariff Info button
            case R.id.ivInfo:
            case R.id.tvInfo:
                if (Utils.isConnected(getActivity())) {
                    if (!tvNumberTyped.getText().toString().equals("")) {
                        // callType is passed so the tariff reply matches the selected mode. An
                        // empty number shows an info dialog instead of sending a request.
                        new InfoTariffaTask(this, settingsPhoneNumber, settingsNumeroSimfonia, settingsActivationCode, normalizePhoneNumber(tvNumberTyped.getText().toString()), callType).execute();
                    } else {
                        if (getActivity() != null)
                            Utils.showDialog(getActivity(), Constants.DIALOG_INFO, getResources().getString(R.string.home_error_info_tariffa_title), getResources().getString(R.string.home_error_info_tariffa));
                    }
                } else {
                    if (getActivity() != null)
                        Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
                }

                break;
            case R.id.ivHelp:
            case R.id.tvHelp:
                showHelpTutorial();
                break;
            default:
                break;
        }
    }

    /* Settings Activity */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment is removed and the activity recreated, so a fresh view runs onCreateView
        // and reads the updated preferences.
        if (requestCode == REQUEST_CODE_TRANSLATE)
            if (resultCode == RESULT_CODE_OK) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                getActivity().recreate();
            }
    }

    @Override
    public void infoTariffaError() {
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void infoTariffaKO() {
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void infoTariffaOK(String text) {
        // The server text is shown as received, in an info dialog.
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_INFO, "", text);
    }

    @Override
    public void callBackError() {
        // currentDialog is the progress dialog from the call click. It is hidden only while
        // attached, before the error dialog appears.
        if (currentDialog != null && getActivity() != null)
            Utils.hideDialog(currentDialog);
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void callBackKO() {
        if (currentDialog != null && getActivity() != null)
            Utils.hideDialog(currentDialog);
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void callBackOK() {
        // Detached before the reply (e.g. recreated on rotation): its dialog and activity are gone.
        if (getActivity() == null)
            return;
        if (currentDialog != null)
            Utils.hideDialog(currentDialog);
        // Records the on-screen text with the current contactName; callEnd then makes the next
        // onStart delay the credit refresh.
        addToRecenti(tvNumberTyped.getText().toString(), contactName);
        callEnd = true;
    }

    @Override
    public void localCallError() {
        if (currentDialog != null && getActivity() != null)
            Utils.hideDialog(currentDialog);
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_connection));
    }

    @Override
    public void localCallKO() {
        if (currentDialog != null && getActivity() != null)
            Utils.hideDialog(currentDialog);
        if (getActivity() != null)
            Utils.showDialog(getActivity(), Constants.DIALOG_ERROR, "", getResources().getString(R.string.error_server));
    }

    @Override
    public void localCallOK() {
        // Detached before the reply (e.g. recreated on rotation): its dialog and activity are gone.
        if (getActivity() == null)
            return;
        if (currentDialog != null)
            Utils.hideDialog(currentDialog);
        // The server accepted the local call, but dialing still needs CALL_PHONE. The LOCAL
        // request code makes a later grant continue in makeLocalCall.
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // request permission in order to make calls
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION_CALL_PHONE_LOCAL);
            } else {
                // permission already granted, make the call
                makeLocalCall();
            }
        } else {
            // Pre-Marshmallow
            makeLocalCall();
        }
    }

    /**
     * Dials only DIRECT_CALL_GEO_NUMBER_SF, since the destination was already sent to
     * LocalCallTask. The recents entry is written before the dialer starts.
     */
    public void makeLocalCall() {
        addToRecenti(tvNumberTyped.getText().toString(), contactName);
        callEnd = true;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + DIRECT_CALL_GEO_NUMBER_SF));
        startActivity(intent);
    }

    /**
     * In callback mode this only asks for confirmation, and the call is placed from
     * onDialogPositiveClick. In local mode the destination is dialed as digits after
     * DIRECT_CALL_GEO_NUMBER_SF.
     */
    public void makeDTMFCall(String destinationNumber) {
        if (callType == Constants.CALL_TYPE_CALLBACK) {
            if (getFragmentManager() != null) {
                // The dialog carries destinationNumber and has this fragment as its target, which
                // implements MyAlertDialogListener. Nothing is shown when no fragment manager is
                // attached.
                MyAlertDialog dialog = MyAlertDialog.newInstance(getResources().getString(R.string.home_local_call_message), destinationNumber);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), null);
            }
        } else {
            String numberToCallWithDTMF = "";
            // Appends "#" and splits the digits into chunks of at most 13, each led by a comma (a
            // dialer pause). Example: "3331234567" becomes "3331234567#" (11 chars), one chunk, so
            // the URI is "tel:0600000000,3331234567%23". A 20-char string would give two chunks, of
            // 13 and 7.
            String numberEncodedByDigits = destinationNumber + "#";
            // Split the digits in chunks of 13, each preceded by a pause
            for (int i = 0; i < numberEncodedByDigits.length(); i = i + 13) {
                numberToCallWithDTMF += "," + numberEncodedByDigits.substring(i, Math.min(i + 13, numberEncodedByDigits.length()));
            }
            // "#" is encoded as %23 because Uri.parse would otherwise read it as the start of a
            // fragment, cutting it from the dialed number.
            numberToCallWithDTMF = "tel:" + DIRECT_CALL_GEO_NUMBER_SF + numberToCallWithDTMF.replaceAll("#", "%23");
            // Logs the full dialed URI, destination digits included.
            Log.i("SimApp", "DirectCall with DTMF SF: numberToCallWithDTMF = " + numberToCallWithDTMF);
            addToRecenti(tvNumberTyped.getText().toString(), contactName);
            callEnd = true;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(numberToCallWithDTMF));
            startActivity(intent);

        }
    }

    /* Callback with DTMF call */
    @Override
    public void onDialogPositiveClick(String receiverPhoneNumber) {

        // Language digit of the request: 1 when the language setting is "it", 2 for any other
        // value, including an empty one.
        int lang = 2;
        if (settingsLanguage.equals("it"))
            lang = 1;

        /* Callback - DTMF Connection to the SF via its toll-free number */
        String destinationNumber = "800000000";

        // Example: settingsNumeroSimfonia "1234", receiver "3331234567" and Italian give
        // "*1234*3331234567*1#" (19 chars). That splits into ",*1234*3331234" and ",567*1#", and
        // the # is then encoded as %23 as in makeDTMFCall.
        String callBackRequest = "*" + settingsNumeroSimfonia + "*" + receiverPhoneNumber + "*" + lang + "#";
        String numberToCallWithDTMF = "";
        for (int i = 0; i < callBackRequest.length(); i = i + 13) {
            numberToCallWithDTMF += "," + callBackRequest.substring(i, Math.min(i + 13, callBackRequest.length()));
        }
        numberToCallWithDTMF = destinationNumber + numberToCallWithDTMF.replaceAll("#", "%23");
        numberToCallWithDTMF = "tel:" + numberToCallWithDTMF;
        Log.i("SimApp", "Callback with DTMF SF: numberToCallWithDTMF = " + numberToCallWithDTMF);
        // Recents store the on-screen text, not the receiverPhoneNumber passed back by the dialog.
        addToRecenti(tvNumberTyped.getText().toString(), contactName);
        callEnd = true;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(numberToCallWithDTMF));
        startActivity(intent);
    }

    /**
     * Cancelling the confirmation places no call and leaves callEnd unchanged.
     */
    @Override
    public void onDialogNegativeClick() {

    }

    /**
     * Writes one recent entry for a non-empty receiver; an empty one writes nothing. The receiver
     * is saved as given, while contact matching compares normalized numbers on both sides.
     */
    public void addToRecenti(String receiver, String contactName) {
        if (!receiver.equals("")) {
            String normalizedReceiver = normalizePhoneNumber(receiver);
            Date date = new Date();
            // Date and time are stored as separate strings in these two formats, using the
            // device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat hour = new SimpleDateFormat("HH:mm:ss");
            String currentData = format.format(date);
            String currentHour = hour.format(date);

            RecentiDataSource datasource = new RecentiDataSource(getActivity());
            datasource.open();

            // The assignments below change the parameter, not the field, so the resolved name does
            // not stay on the fragment. The first contact whose normalized number equals the
            // receiver wins; with no match, the name stays the unknown-string resource.
            if (contactName.equals("")) {
                contactName = getResources().getString(R.string.home_unknow);
                // Contacts may not be loaded (e.g. permission denied)
                if (rubricaObjectList != null) {
                    for (int i = 0; i < rubricaObjectList.size(); i++) {
                        RubricaObject rubricaObject = rubricaObjectList.get(i);
                        String number = rubricaObject.getPhoneNumber();
                        number = normalizePhoneNumber(number);
                        if (normalizedReceiver.equals(number)) {
                            contactName = rubricaObject.getContactName();
                            break;
                        }
                    }
                }
                datasource.addRecent(contactName, receiver, currentData, currentHour);
            } else {
                datasource.addRecent(contactName, receiver, currentData, currentHour);
            }
            // Closed right after the single insert, in the same call that opened it.
            datasource.close();
        }
    }

    /**
     * Turns "+" into "00", removes spaces, dashes and parentheses, then a leading "0039" (one inside
     * the number, as in "3204000391", stays). Example: "+39 (333) 123-4567" becomes
     * "0039 (333) 123-4567", then "00393331234567", then "3331234567".
     */
    public String normalizePhoneNumber(String number) {
        // These two exact inputs are special-cased because the general path turns both into "0039"
        // and then strips that to an empty string; they return "39" instead.
        if (number.equals("+39") || number.equals("0039"))
            return "39";
        else
            return number.replace("+", "00").replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replaceFirst("^0039", "");
    }

    /* Contactor */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Queries every phone-number row, one per number, so a contact with two numbers gives two
        // rows, sorted by display name ascending.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        return new CursorLoader(
                getActivity(),  /* Parent activity context */
                uri,        /* Uri to query */
                PROJECTION,     /* Projection to return */
                SELECTION,            /* No selection clause */
                selectionArgs,            /* No selection arguments */
                SORT_ORDER      /* Default sort order */
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The list is built only on the first load; later results from the loader are ignored
        // while the list exists.
        if (rubricaObjectList == null) {
            rubricaObjectList = new ArrayList<>();
            // If the cursor is not null
            if (cursor != null) {
                // While there's data
                while (cursor.moveToNext()) {
                    // Get the name
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // Get the phone number
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    RubricaObject rubricaObject = new RubricaObject(name, number);
                    rubricaObjectList.add(rubricaObject);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Collects each view's window position and half-width as (x, y, r) at indexes 0–2, 6–8 and
     * 9–11, then hands the array to the host's showHelp. r uses integer division before
     * Math.round, so a width of 97 gives 48.
     */
    public void showHelpTutorial() {

        int[] location = new int[2];
        int x, y, r;
        int[] showcaseParameters = new int[12];

        // location is reused for every view, so each pair is copied out before the next call
        // overwrites it.
        ivCallType.getLocationInWindow(location);
        x = location[0];
        y = location[1];
        r = Math.round(ivCallType.getWidth() / 2);
        showcaseParameters[0] = x;
        showcaseParameters[1] = y;
        showcaseParameters[2] = r;

        ivInfo.getLocationInWindow(location);
        x = location[0];
        y = location[1];
        r = Math.round(ivInfo.getWidth() / 2);
        showcaseParameters[6] = x;
        showcaseParameters[7] = y;
        showcaseParameters[8] = r;

        ivSettings.getLocationInWindow(location);
        x = location[0];
        y = location[1];
        r = Math.round(ivSettings.getWidth() / 2);
        showcaseParameters[9] = x;
        showcaseParameters[10] = y;
        showcaseParameters[11] = r;

        homeCallback.showHelp(showcaseParameters);
    }
}
