/*
 * Looks up, off the main thread, the rate text for calling a given number and delivers it,
 * reformatted, to a callback. The constructor fixes the request values and callType.
 * doInBackground picks one of two endpoints by callType and reads the whole response. On a
 * recognised reply it runs parsingResult into the tariffa field. onPostExecute then picks one of
 * three callback methods from the returned code.
 */
package com.tallevio.clouditalia.web;

import android.os.AsyncTask;
import android.util.Log;

import com.tallevio.clouditalia.commons.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class InfoTariffaTask extends AsyncTask<Void, Void, Integer> {

	private static final String TAG = "SimApp-TariffaTask";

	private String phoneNumber;
	private String numeroSimfonia;
	private String activationCode;
	private String phoneToCall;
	/**
	 * Stays empty unless a reply passes the EURO CENTS/MIN check, and is only passed on when it
	 * does.
	 */
	private String tariffa = "";
	/**
	 * Chooses both the endpoint and the separator that parsingResult replaces. Only
	 * Constants.CALL_TYPE_CALLBACK is singled out; every other value takes the second branch.
	 */
	private int callType;

	private InfoTariffaCallback callback;

	/**
	 * CONSTRUCTOR
	 */

	public InfoTariffaTask(InfoTariffaCallback callback,
			String phoneNumber,
			String numeroSimfonia,
			String activationCode,
			String phoneToCall,
			int callType) {

		this.callback = callback;
		this.phoneNumber = phoneNumber;
		this.numeroSimfonia = numeroSimfonia;
		this.activationCode = activationCode;
		this.phoneToCall = phoneToCall;
		this.callType = callType;
	}

	/**
	 * Callback
	 */

	public interface InfoTariffaCallback {
		public void infoTariffaOK(String tariffa);

		public void infoTariffaKO();

		public void infoTariffaError();
	}

	/**
	 * Background Task
	 */

	@Override
	protected Integer doInBackground(Void... params) {

		// -1 survives any caught exception and ends in infoTariffaError.
		int ret = -1;

		// URL wbc_cb3 wbc_cb4
		String urlString;
		// Both endpoints take the same appstring layout. With numeroSimfonia A, phoneNumber B,
		// activationCode C and phoneToCall D it is "A-SF-B-C-D".
		if (callType == Constants.CALL_TYPE_CALLBACK) {
			urlString = "https://appmobile.operator.example/cgi-bin/wbc_cb3?appstring="
					+ numeroSimfonia + "-SF-" + phoneNumber + "-"
					+ activationCode + "-" + phoneToCall;
		} else {
			urlString = "https://appmobile.operator.example/cgi-bin/wbc_cb4?appstring="
					+ numeroSimfonia + "-SF-" + phoneNumber + "-"
					+ activationCode + "-" + phoneToCall;
		}
		Log.i(TAG, "Url:" + urlString);
		URL wsUrl;

		InputStream inputStream = null;
		HttpsURLConnection myConnection;

		try {

			// call the web service and get result
			wsUrl = new URL(urlString);
			myConnection = (HttpsURLConnection) wsUrl.openConnection();
			myConnection.setReadTimeout(10000);
			myConnection.setConnectTimeout(10000);
			myConnection.setRequestMethod("GET");
			myConnection.setDoInput(true);

			// start the query
			myConnection.connect();
			inputStream = myConnection.getInputStream();

			// parse result
			Scanner scanner = new Scanner(inputStream);
			String result = "";
			while (scanner.hasNextLine()) {
				result += scanner.nextLine();
			}

			Log.i(TAG, "Response:" + result);

			// EURO CENTS/MIN found
			if (result.contains("EURO CENTS/MIN")) {
				// Reached only when the exact uppercase marker is present. The test is
				// case-sensitive, so any other reply gives 0 and tariffa stays empty.
				tariffa = parsingResult(callType, result);
				Log.i("SimApp", tariffa);
				ret = 1; // [OK]
			} else {
				ret = 0; // [Operation not completed]
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	@Override
	protected void onPostExecute(Integer result) {

		if (result == 1) {
			Log.i(TAG, "InfoTariffaTask [OK]");
			callback.infoTariffaOK(tariffa);
		} else if (result == 0) {
			Log.i(TAG, "InfoTariffaTask [KO]");
			callback.infoTariffaKO();
		} else {
			Log.i(TAG, "InfoTariffaTask [ERROR]");
			callback.infoTariffaError();
		}
	}

	// formats the tariff text: separators become line breaks, brackets are dropped
	public String parsingResult(int callType, String text) {
		// Uses its callType argument, not the field, so it can format text for either type. In the
		// callback case a fixed run of spaces and asterisks becomes a line break; otherwise a
		// different, shorter asterisk run does. Brackets are then stripped everywhere, so "[1,5]
		// EURO CENTS/MIN" becomes "1,5 EURO CENTS/MIN".
		if (Constants.CALL_TYPE_CALLBACK == callType) {
			text = text
					.replace(
							"                                                                                                                                   **********************************                                        ",
							"\n");
			text = text.replace("[", "").replace("]", "");

		} else {
			text = text.replace(" **************************       ", "\n")
					.replace(" **************************       ", "\n");
			text = text.replace("[", "").replace("]", "");
		}

		return text;
	}


}
