/*
 * Sends the caller's number and a destination number to a remote call service, off the main
 * thread, and reports only whether the reply signals success. doInBackground puts both numbers
 * into query parameters and reduces the reply to 1, 0 or -1. onPostExecute maps that code to one
 * of three argument-less callback methods on the UI thread.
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

public class LocalCallTask extends AsyncTask<Void, Void, Integer> {
	
	private static final String TAG = "SimApp-LocalTask";
	private String phoneNumber;
	private String phoneToCall;
	
	private LocalCallCallback callback;
	
	/**
	 * CONSTRUCTOR 
	 */
	
	public LocalCallTask(LocalCallCallback callback, String phoneNumber, String phoneToCall) {
		this.callback = callback;
		this.phoneNumber = phoneNumber;
		this.phoneToCall = phoneToCall;
	}
	
    /**
     * Callback
     */
	
	public interface LocalCallCallback {  
        public void localCallOK();
        public void localCallKO();
        public void localCallError();
    }
	
	/**
	 * Background Task
	 */

	@Override
	protected Integer doInBackground(Void... params) {

		// Left at -1 by any caught exception, which ends in localCallError.
		int ret = -1;
		
		// call service URL
	    String urlString = "https://customers.operator.example/mvno/ws_mvno_call?cli="+ phoneNumber + "&dest=" + phoneToCall + "&service=SF";
	    Log.i(TAG, "Url:" + urlString);
	    URL wsUrl;
	    
		InputStream inputStream = null;
		HttpsURLConnection 	myConnection;
						
		try {
			
			// call the web service and get result
			wsUrl = new URL(urlString);
			// The cast relies on the https scheme fixed in urlString above. A ClassCastException
			// is not among the exceptions caught below.
			myConnection = (HttpsURLConnection) wsUrl.openConnection();
			myConnection.setReadTimeout(10000);
			// Connect and read each wait at most 10000 ms before SocketTimeoutException.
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
			
			// OK
			if(result.contains("OK")) {
				ret = 1; // [OK]
			} else {
				// Reached for any readable reply without "OK" in it, including an empty one.
				ret = 0; // [Operation not completed]
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block releases the stream whether the reply was read or an exception was
			// caught.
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
			Log.i(TAG, "LocalCallTask [OK]");
			callback.localCallOK();
		} else if (result == 0) {
			Log.i(TAG, "LocalCallTask [KO]");
			callback.localCallKO();
		} else {
			Log.i(TAG, "LocalCallTask [ERROR]");
			callback.localCallError();
		}
	}
	
}
