/*
 * Starts the app's server requests for login, reading time, recordings, revision details, activity
 * details and student data. Each method checks network access first. When it is up, the method
 * wraps its payload in a NetworkTask and posts it to a URL taken from Constants. When it is down,
 * the method calls act.processHTTPResult at once with an empty result and the same request id,
 * attempt and pid. The caller therefore always gets its answer through processHTTPResult, and an
 * empty string marks both the offline case and a failed request.
 */
package com.peldevia.classics.network;

import android.os.Build;

import com.peldevia.classics.Constants;
import com.peldevia.classics.MainActivity;
import com.peldevia.classics.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkReqManager {
	private MainActivity act;
	
	public NetworkReqManager(MainActivity _act) {
		act = _act;
	}
	
	public void loginRequest(String username, String password) {
		// check if network is available
		if(Utils.isNetworkAvailable(act))
		{
			HashMap<String, String> vars = new HashMap<String, String>();
			// Build.ID is replaced by "" when null, so the form never carries a null value.
			vars.put("device_id", (Build.ID != null ? Build.ID : ""));
			vars.put("platform", "android");
			vars.put("platform_os_version", Build.VERSION.RELEASE);
			vars.put("device_identifier", Build.MANUFACTURER);

			vars.put("username", username);
			// The password field carries the value returned by Utils.md5, not the typed text.
			vars.put("password", Utils.md5(password));
			vars.put("android", "true");

			// Login always uses attempt 0 and an empty pid, so its result carries no tracking
			// values.
			NetworkTask task = new NetworkTask(vars,Constants.REQ_LOGIN,act, 0, "");
			task.execute(new String[] { Constants.LOGIN_URL });
		}
		else {
			act.processHTTPResult("", Constants.REQ_LOGIN, 0, "");
		}
	}
	
	// send reading time to server
	public void sendReadingTime(JSONObject postData, int attempt, String pid) {
		if(Utils.isNetworkAvailable(act))
		{	
			NetworkTask task = new NetworkTask(postData,Constants.REQ_READTIME,act, attempt, pid);
			task.execute(new String[] { Constants.SAVE_READINGTIME });
		}
		else {
			act.processHTTPResult("", Constants.REQ_READTIME, attempt, pid);
		}
	}

	// send recording to server
	public void sendRecording(String actref, String activitytype, String filename,int attempt) {
		if(Utils.isNetworkAvailable(act))
		{	
			// Uses the String constructor, so the request body is the recording file itself. The
			// actref travels as the pid.
			NetworkTask task = new NetworkTask(filename,Constants.REQ_REC_SAVE,act, attempt, actref);
			// Since the body is the raw file, the token, activity id, activity type and the fixed
			// mp3 extension go in the query string.
			task.execute(new String[] { Constants.SAVE_AUDIO+"?token="+act.student.token+"&activityid="+actref+"&activitytype="+activitytype+"&ext=mp3"});
		}
		else {
			act.processHTTPResult("", Constants.REQ_REC_SAVE, attempt, actref);
		}
	}

	// send revision detail
	public void sendRevisionDetail(JSONObject postData, int attempt, String activityid) {
		// check if network is available
		if(Utils.isNetworkAvailable(act))
		{
			NetworkTask task = new NetworkTask(postData,Constants.REQ_REV_SAVE,act, attempt, activityid);
			task.execute(new String[] { Constants.SAVE_REVISION_ACTIVITIES });
		}
		else {
			act.processHTTPResult("", Constants.REQ_REV_SAVE, attempt, activityid);
		}
	}	
	
	
	public void sendActivityDetails(JSONObject postData, int attempt, String pid) {
		if(Utils.isNetworkAvailable(act))
		{	
			NetworkTask task = new NetworkTask(postData,Constants.REQ_ACT_SAVE,act, attempt, pid);
			task.execute(new String[] { Constants.SAVE_IMAGES });
		}
		else {
			act.processHTTPResult("", Constants.REQ_ACT_SAVE, attempt, pid);
		}
	}

	public void getStudentData(String token) {
		if(Utils.isNetworkAvailable(act)) {
			HashMap<String, String> vars = new HashMap<String, String>();
			// The form sends act.student.token as its only field.
			vars.put("token",act.student.token);
			NetworkTask task = new NetworkTask(vars,Constants.REQ_GET_STU_DATA,act, 0, "");
			task.execute(new String[] { Constants.DOWNLOAD_BOOKS });
		}
		else {
			act.processHTTPResult("", Constants.REQ_GET_STU_DATA, 0, "");
		}
	}
}
