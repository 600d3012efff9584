/*
 * Runs one HTTP POST off the main thread and hands the reply to MainActivity. The constructor that
 * is called sets the body kind: form fields from a map, a JSON object, or a file sent as raw
 * bytes. doInBackground posts that body to the first URL given to execute(). It then sends the
 * body text, or "" on a non-200 status or any exception, to act.processHTTPResult on the UI
 * thread. The request id, attempt and pid given at construction come back unchanged with the
 * result.
 */
package com.peldevia.classics.network;

import android.os.AsyncTask;
import android.util.Log;

import com.peldevia.classics.MainActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkTask extends AsyncTask<String, String, String> {

	private HashMap<String, String> mData = null;// post data
	private JSONObject jData;	// json post data
	/**
	 * type is "VARS", "JSON" or "REC" and chooses how doInBackground builds the body. Only the
	 * matching data field is set, and the others stay null.
	 */
	private String recFile,rId,type,pid;
	private MainActivity act;
	private int attempt;

	// network task to post vars data
	public NetworkTask(HashMap<String, String> data, String requestId, MainActivity _act, int _attempt, String _pid) {
		this.mData = data;
		this.rId = requestId;
		this.act = _act;
		type = "VARS";
		attempt = _attempt;
		pid = _pid;
	}

	// network task to post json data
	public NetworkTask(JSONObject data, String requestId, MainActivity _act, int _attempt, String _pid) {
		this.jData = data;
		this.rId = requestId;
		this.act = _act;
		type = "JSON";
		attempt = _attempt;
		pid = _pid;
	}

	// network task to post file data
	public NetworkTask(String recfilepath, String requestId, MainActivity _act, int _attempt, String _pid) {
		this.recFile = recfilepath;
		this.rId = requestId;
		this.act = _act;
		type = "REC";
		attempt = _attempt;
		pid = _pid;
	}
	
	
	@Override
	protected String doInBackground(String... params) {
		String response = "";
		
		HttpParams hparams = new BasicHttpParams();
		// Timeouts are in milliseconds: 10 s to connect and 15 s of silence while reading.
		HttpConnectionParams.setConnectionTimeout(hparams, 10000);
		HttpConnectionParams.setSoTimeout(hparams, 15000);
		
		HttpClient httpClient = new DefaultHttpClient(hparams);

		// Only params[0] is used, so any extra URLs passed to execute() are ignored.
		HttpPost post = new HttpPost(params[0]);
		try {
			if(type.equals("VARS")) {
				List<NameValuePair> vars = new ArrayList<NameValuePair>();
				Set<String> keys = mData.keySet();
				// HashMap iteration order is not defined, so the order of the form fields can
				// change between requests.
				for (String k : keys) {
					vars.add(new BasicNameValuePair(k, mData.get(k)));
				}
				post.setEntity(new UrlEncodedFormEntity(vars, "UTF-8"));
			}
			else if(type.equals("REC")) {
				post.setEntity(new FileEntity(new File(recFile),"application/octet-stream"));				
			}
			else {
				Log.i("POST",jData.toString());
				post.setEntity(new StringEntity(jData.toString(), HTTP.UTF_8));
     	        post.setHeader("Accept", "application/json");
     	        post.setHeader("Content-type", "application/json");
			}

			HttpResponse resp = httpClient.execute(post);
			int statusCode = resp.getStatusLine().getStatusCode();
			// Only status 200 counts as success. Any other code, such as 201 or 500, returns "" to
			// the handler.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				byte[] buff = EntityUtils.toByteArray(resp.getEntity());
				response = new String(buff, HTTP.UTF_8);
				returnResult(response, rId, attempt, pid);
			}
			else {
				returnResult("", rId, attempt, pid);
			}
		}catch (UnsupportedEncodingException e1) {
			Log.i("e >>>>> ",e1+"");
			e1.printStackTrace();
			returnResult("", rId, attempt, pid);
		}catch(Exception e) {
			returnResult("", rId, attempt, pid);
		}
		// Both catches return normally, so this shutdown runs after a success, a bad status or a
		// caught exception alike.
		httpClient.getConnectionManager().shutdown();
		return response;
	}

	/**
	 * Each path in doInBackground calls this exactly once. It passes the result to
	 * processHTTPResult through runOnUiThread, so the handler runs on the main thread.
	 */
	protected void returnResult(final String result, final String requestId, final int attempt, final String pid) {
		// return result on the UI thread
		act.runOnUiThread(new Runnable() {
			public void run() {
				Log.i("SEND-RESULT", result);
				act.processHTTPResult(result, rId, attempt, pid);
			}
		});
	}	

    /**
     * Does nothing, because returnResult has already delivered the result from doInBackground.
     */
    @Override
    protected void onPostExecute(String result) {
    }

}
