/*
 * Shows a loaded offer page full-screen in a WebView and reports back to the code that launched it
 * when the page closes. onCreate reads the page address, placement ID and a ResultReceiver from
 * the launching Intent's extras. The overridden finish sends the placement ID through that
 * receiver, so the launcher learns the page closed however finish is reached.
 */
package com.sysafen.sdk.pretio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PretioActivity extends Activity {
	
	/**
	 * Result code sent to the receiver in finish; PretioAd's receiver acts on this value alone and
	 * ignores any other.
	 */
	public static final int RESULT_DISMISSED = 100;
	
	String      m_placementId;
	ResultReceiver m_resultReceiver;
		
	public static final String TAG = "FGLSDK::PretioAd";

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d(TAG, "onCreate");
	    
	    Intent intent = this.getIntent();
	    String url = intent.getExtras().getString("fgl_pretio_url");
	    m_placementId = intent.getExtras().getString("fgl_pretio_placement");
	    // Kept so finish can report the dismissal; it is null if the launcher left this extra out,
	    // which finish checks before sending.
	    m_resultReceiver = intent.getParcelableExtra("fgl_pretio_receiver");

	    WebView web = new WebView(this);
	    web.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
	    		LayoutParams.MATCH_PARENT));
	    web.getSettings().setJavaScriptEnabled(true);
	    web.getSettings().setUseWideViewPort(true);
	    web.getSettings().setBuiltInZoomControls(false);
	    web.getSettings().setLoadWithOverviewMode(true);
	    web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    web.loadUrl(url);

	    web.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return true;
	        }
	    });

	    final RelativeLayout layout = new RelativeLayout(this);
	    layout.addView(web);
	    this.setContentView(layout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
	    		LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void finish() {
		Log.d(TAG, "finish");
		
		// The placement ID travels back under the "placementId" key, which the receiver in
		// PretioAd reads.
		Bundle resultData = new Bundle();
		resultData.putString("placementId", m_placementId);
		if (m_resultReceiver != null) {
			m_resultReceiver.send(RESULT_DISMISSED, resultData);
		}
		
		super.finish();
	}
	
}
