/*
 * Shows the about screen: HTML from a string resource is rendered in a WebView with JavaScript on,
 * a back control closes the screen, and a custom web client hands every clicked link to an outside
 * app through a view intent.
 */
package com.elvotix.free.acts;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotix.free.LoginRequireActivity;
import com.elvotix.free.R;

public class About extends LoginRequireActivity {

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//hide window label
        
        setContentView(R.layout.about);
        
        ((TextView)findViewById(R.id.TextView01)).setTypeface(super.typeface);
        
        ((LinearLayout)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}        	
        });
        
        
        WebView w = (WebView)findViewById(R.id.webview);
        w.getSettings().setJavaScriptEnabled(true);
        w.setWebViewClient(new CustomWebViewClient());
        // With a null base URL and no history URL, the page is built only from the resource text
        // and needs no network address.
        w.loadDataWithBaseURL(null, getString(R.string.abouttext), "text/html", "utf-8", null);
        
	}
	
	
	//------------ web client ------------
	// Opens clicked links in an external viewer instead of the embedded WebView
	private class CustomWebViewClient extends WebViewClient {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	        		startActivity(i);
	        		// Returning true marks the load as handled, so the WebView keeps showing the
	        		// about text instead of navigating away.
	        		return true;
	        }
	}
	
}
