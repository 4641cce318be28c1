/*
 * Plays one video by loading the YouTube embed page for the video id from the intent extra "Value"
 * into a WebView with JavaScript enabled.
 */
package com.valrobex.gratisparaninos;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PlayerView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("Value"));
		setContentView(webView);
	}
}
