/*
 * Runs the first request passed to execute on a background thread with a new HTTP client. The
 * parsed JSON object is handed to the handler on the main thread. A status of 300 or above, a
 * timeout or any other exception, including a body that is not a JSON object, ends as null, and
 * null becomes taskFailed.
 */
package com.selvoro.multishow.mswst.utils;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Executa uma requisição fora da thread principal e entrega a resposta, já como JSONObject, ao
 * HttpTaskHandler na thread principal; qualquer falha chama taskFailed.
 */
public class HttpTask extends AsyncTask<HttpRequestBase, Void, JSONObject> {
	private static final String TAG = "HttpTask";
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	private HttpTaskHandler taskHandler;

	public interface HttpTaskHandler {
		void taskSuccessful(JSONObject json);

		void taskFailed();
	}

	public void setTaskHandler(HttpTaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}

	public Boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	public Boolean isFinished() {
		return getStatus() == Status.FINISHED;
	}

	@Override
	protected JSONObject doInBackground(HttpRequestBase... requests) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		try {
			HttpResponse response = client.execute(requests[0]);
			String corpo = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() >= 300) {
				Log.e(TAG, "Status " + response.getStatusLine() + " em " + requests[0].getURI());
				return null;
			}
			return new JSONObject(corpo);
		} catch (Exception e) {
			Log.e(TAG, "Falha na requisição " + requests[0].getURI() + ": " + e);
			return null;
		} finally {
			// Each task creates its own client, so its connections are shut down when this request
			// ends, whether it succeeded or failed.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// Without a handler the result is dropped, so the handler must be set before the task
		// finishes.
		if (taskHandler == null) {
			return;
		}
		if (json == null) {
			taskHandler.taskFailed();
		} else {
			taskHandler.taskSuccessful(json);
		}
	}
}
