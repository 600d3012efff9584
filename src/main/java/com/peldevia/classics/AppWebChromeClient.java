package com.peldevia.classics;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppWebChromeClient extends WebChromeClient {
	
	public AppWebChromeClient()
	{
		
	}

	// page alerts go to the log instead of a dialog
	@Override 
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
	{ 
		Log.d("LogTag", message);
		// Confirming the result and returning true marks the alert handled, so WebView shows no
		// dialog.
		result.confirm();
		return true; 
	} 
}
