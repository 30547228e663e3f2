/*
 * Asks a remote service, off the main thread, to remove a shared-credit link and reports the
 * outcome through a caller-supplied callback. The constructor captures the request values,
 * doInBackground sends them as one GET query and reduces the response to 1, 0 or -1, and
 * onPostExecute maps that code to one of the three callback methods on the UI thread.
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

public class DeleteShareCreditTask extends AsyncTask<Void, Void, Integer> {
	
	private static final String TAG = "SimApp-DelCreTask";
	private String phoneNumber;
	private String activationCode;
	/**
	 * Third dash-separated part of the query, and handed back unchanged to deleteShareCreditOK.
	 */
	private String  phoneNumberShared;
	private DeleteShareCreditCallback callback;
	
	/**
	 * CONSTRUCTOR 
	 */
	
	public DeleteShareCreditTask(DeleteShareCreditCallback callback, String phoneNumber, String activationCode, String phoneNumberShared) {
		this.callback = callback;
		this.phoneNumber = phoneNumber;
		this.activationCode = activationCode;
		this.phoneNumberShared = phoneNumberShared;
	}
	
    /**
     * Callback
     */
	
	public interface DeleteShareCreditCallback {  
        public void deleteShareCreditOK(String phoneNumberShared);
        public void deleteShareCreditKO();
        public void deleteShareCreditError();
    }
	
	/**
	 * Background Task
	 */

	@Override
	protected Integer doInBackground(Void... params) {

		// Stays -1 when a caught exception skips the assignments below; onPostExecute reports that
		// as deleteShareCreditError.
		int ret = -1;
		
		// URL wbc_cv9
	    String urlString = "https://appmobile.operator.example/cgi-bin/wbc_cv9?appstring=" + phoneNumber + "-" + activationCode + "-" + phoneNumberShared;
	    Log.i(TAG, "Url:" + urlString);
	    URL wsUrl;
	    
		InputStream inputStream = null;
		HttpsURLConnection 	myConnection;
		
		try {
			
			// call the web service and get result
			wsUrl = new URL(urlString);
			myConnection = (HttpsURLConnection) wsUrl.openConnection();
			// Both limits are 10000 ms, so a stalled server fails after about ten seconds.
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
			while(scanner.hasNextLine()) {
				result += scanner.nextLine();
			}
			
			Log.i(TAG, "Response:" + result);
			
			// Substring test: a body with "OK" anywhere in it counts as success, and any other
			// readable body, even an empty one, gives 0.
			if(result.contains("OK")) {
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
			// Null when the connection failed before getInputStream, in which case there is
			// nothing to close.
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
			Log.i(TAG, "DeleteShareCreditTask [OK]");
			callback.deleteShareCreditOK(phoneNumberShared);
		} else if (result == 0) {
			Log.i(TAG, "DeleteShareCreditTask [KO]");
			callback.deleteShareCreditKO();
		} else {
			Log.i(TAG, "DeleteShareCreditTask [ERROR]");
			callback.deleteShareCreditError();
		}
	}
	
}
