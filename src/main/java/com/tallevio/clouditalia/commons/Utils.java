/*
 * Static helpers for the UI and environment: a network check, toasts, showing and dismissing
 * CustomDialog fragments, an installation check based on default preferences, and applying the
 * saved language to the context's resources.
 */
package com.tallevio.clouditalia.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tallevio.clouditalia.fragments.CustomDialog;

import java.util.Locale;

public class Utils {

	/**
	 * Check the connection to the network
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Create a toast with param
	 *
	 * @param context context of activity
	 * @param text text to display
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();

	}

	// Dialogos en general
	public static CustomDialog showDialog(FragmentActivity context, int type, String title,
											   String text) {

		CustomDialog dialog;
		try {
			dialog = CustomDialog.newInstance(type, title, text);
			dialog.show(context.getSupportFragmentManager(), null);
			return dialog;
		} catch (IllegalStateException e) {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * The dialog must be non-null, and showDialog can return null.
	 */
	public static void hideDialog(CustomDialog dialog) {
		dialog.dismiss();
	}

	public static boolean appWasInstalled(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String s = sharedPrefs.getString("activateCode", "");
		String number = sharedPrefs.getString("phoneNumber", "");

		// This is true only when both the "activateCode" and "phoneNumber" entries of the default
		// preferences are non-empty.
		return !(number.equals("") || s.equals(""));

	}

	public static void updateLocaleResources(Context context) {
		String lang = context.getApplicationContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getString(Constants.LANGUAGE, "it");

		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Lowercasing turns a saved "IT" into the locale language "it".
		conf.setLocale(new Locale(lang.toLowerCase()));
		res.updateConfiguration(conf, dm);
	}
}
