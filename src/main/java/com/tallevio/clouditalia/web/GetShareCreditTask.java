/*
 * Sends the line number and activation code to a remote service, off the main thread, and hands
 * the raw response body to a callback. doInBackground stores the body in a field and returns 1, 0
 * or -1. onPostExecute then runs on the UI thread and reads that code and field to pick one of the
 * three callback methods.
 */
package com.tallevio.clouditalia.web;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class GetShareCreditTask extends AsyncTask<Void, Void, Integer> {
	
	private static final String TAG = "SimApp-GetShaCreTask";
	
	private String phoneNumber;
	private String activationCode;
	/**
	 * Written by doInBackground only on success and read by onPostExecute, where AsyncTask makes
	 * the write visible. It stays null otherwise.
	 */
	private String xmlNumberShared;

	private GetShareCreditCallback callback;
	
	/**
	 * CONSTRUCTOR 
	 */
	
	public GetShareCreditTask(GetShareCreditCallback callback, String phoneNumber, String activationCode) {
		this.callback = callback;
		this.phoneNumber = phoneNumber;
		this.activationCode = activationCode;
	}
	
    /**
     * Callback
     */
	
	public interface GetShareCreditCallback {  
        public void getShareCreditOK(String xml);
        public void getShareCreditKO();
        public void getShareCreditError();
    }
	
	/**
	 * Background Task
	 */

	@Override
	protected Integer doInBackground(Void... params) {

		// -1 survives any caught exception and becomes getShareCreditError.
		int ret = -1;
		
		// URL wbc_cv8
	    String urlString = "https://appmobile.operator.example/cgi-bin/wbc_cv8?appstring="+ phoneNumber + "-" + activationCode;
	    Log.i(TAG, "Url:" + urlString);
	    URL wsUrl;
	    
		InputStream inputStream = null;
		HttpsURLConnection 	myConnection;
		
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
			// Lines are joined without their breaks, so the string passed to getShareCreditOK is
			// the whole body on a single line.
			while(scanner.hasNextLine()) {
				result += scanner.nextLine();
			}
			
			Log.i(TAG, "Response:" + result);
			
			// Failure is detected only by the words "KO" or "Error" anywhere in the body.
			// Everything else, including an empty body, is treated as success and passed on whole.
			if(result.contains("KO") || result.contains("Error") ) {
				ret = 0; // [Operation not completed]
			} else {
				xmlNumberShared = result;
				ret = 1; // [OK]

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
			Log.i(TAG, "GetShareCreditTask [OK]");
			callback.getShareCreditOK(xmlNumberShared);
		} else if (result == 0) {
			Log.i(TAG, "GetShareCreditTask [KO]");
			callback.getShareCreditKO();
		} else {
			Log.i(TAG, "GetShareCreditTask [ERROR]");
			callback.getShareCreditError();
		}
	}
	
}
