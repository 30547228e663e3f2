/*
 * Shared constants for the app: the name of the private preferences file and the string keys
 * stored in it, integer codes for client status, call type, top-up request type and dialog kinds,
 * a log tag for Android logging, and base addresses for the remote services.
 */
package com.tallevio.clouditalia.commons;

public class Constants {

	// Prefs file
	public static final String PREFS_NAME = "MyPrefsFile";

	// App status
	public static final int APP_OLD_CLIENT = 0;
	public static final int APP_NEW_CLIENT = 1;

	public static final String APP_REGISTERED_ACTIVATED = "app_registered_activated";

	// BD shared_preferences
	public static final String PHONE_NUMBER = "phone_number";
	public static final String ACTIVATION_CODE = "activation_code";
	public static final String NUMERO_SIMFONIA = "numero_simfonia";
	public static final String TOKEN = "token";
	public static final String EMAIL = "email";
	public static final String TIME_1_SEND_AGAIN = "time_1_send_again";
	public static final String TIME_2_SEND_AGAIN = "time_2_send_again";
	/**
	 * Utils.updateLocaleResources reads this key from the PREFS_NAME file and falls back to "it"
	 * when nothing is saved.
	 */
	public static final String LANGUAGE = "language";
	public static final String CALL_TYPE = "call_type";

	// Call Type
	public static final int CALL_TYPE_LOCAL = 0;
	public static final int CALL_TYPE_CALLBACK = 1;

	// Request Ricariche	
	public static final int RICARICA_INFO = 0;
	public static final int RICARICA_CREDITO = 1;

	// Tag debug
	public static final String TAG = "SimApp";

	// Dialogs
	public static final int DIALOG_ALERT = 10;
	public static final int DIALOG_INFO = 11;
	public static final int DIALOG_SUCCESS = 12;
	public static final int DIALOG_ERROR = 13;
	public static final int DIALOG_PROGRESS = 14;

	// Base URL
	public static final String BASE_URL_SIMFONIA = "https://www.brand-site.example/";
	public static final String BASE_URL_APPMOBILE = "https://appmobile.provider.example/cgi-bin/";
	public static final String BASE_URL_CUSTOMER = "https://customers.provider.example/portal/";
	public static final String BASE_URL_INTRA = "https://intra.provider.example/cgi-bin/";

}
