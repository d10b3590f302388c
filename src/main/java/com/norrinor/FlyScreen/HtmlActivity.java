/*
 * Shows one web page or block of HTML full screen in portrait, with a headline, a load-status line
 * and optional text ads, and lets the user close it or open the address in the device browser.
 * onCreate reads the headline, address and content from the launching intent's extras. It loads
 * the content if there is any and the address otherwise, and it builds the ad text from that same
 * content or from the headline. The inner WebViewClient keeps link navigation inside the view and
 * writes start, finish and error states to the status line.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norrinor.FlyScreen.protocol.Protocol;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

public class HtmlActivity extends Activity {
	
	/**
	 * Set from intent extras in onCreate; the headline becomes an empty string when absent, so the
	 * ad code below can call replace on it without a null check.
	 */
	public String webviewHeadline;
	public String webviewUrl;
	public String webviewContent;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature request must happen before setContentView, because features cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.html_preview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with its extras bundle present.
        Bundle bundle = getIntent().getExtras();
        this.webviewHeadline = bundle.getString("webviewHeadline");
        this.webviewUrl = bundle.getString("webviewUrl");
        this.webviewContent = bundle.getString("webviewContent");
        
        TextView title = (TextView) findViewById(R.id.webviewTitle);
        if (webviewHeadline == null) {
        	webviewHeadline = ""; 
        }
        else {
	        // Headlines are capped at 40 characters: a 55-character headline shows its first 40,
	        // while a 12-character one is shown whole.
	        int headlineLength = Math.min(webviewHeadline.length(), 40);
	        title.setText(webviewHeadline.substring(0, headlineLength)); 
        }
        
        final WebView webview = (WebView) findViewById(R.id.webviewPreview);
        TextView progress = (TextView) findViewById(R.id.TextViewProgress);
        
        webview.setWebViewClient(new FlyscreenWebViewClient(this, progress));
        progress.setText("");
        webview.getSettings().setJavaScriptEnabled(true);
        // Non-empty inline content takes priority, and the address is loaded only when the content
        // is null or empty.
        if (webviewContent != null && !"".equals(webviewContent) ) {
        	 // loadData reads its data as a URL-style string, so characters such as % and # are
        	 // percent-encoded first to reach the page as written.
        	 String newcontent = Uri.encode(webviewContent); 
        	 webview.loadData(newcontent, "text/html", "utf-8");
        }
        else {
			webview.loadUrl(webviewUrl);        	
        }
        
        Protocol protocol = Protocol.getInstance(this);
        if (protocol.hasAd(1)) {
			GoogleAdView adView = (GoogleAdView) findViewById(R.id.adview);
			// Set parameters for the ad that is to be shown.
			ExtendedAdSenseSpec adSenseSpec = new ExtendedAdSenseSpec("YOUR_PUBLISHER_ID"); // Your publisher ID.
			adSenseSpec.setCompanyName("Example Company");
			adSenseSpec.setAppName("FlyScreen");
			adSenseSpec.setChannel("YOUR_CHANNEL_ID");
			adSenseSpec.setAdType(AdSenseSpec.AdType.TEXT_IMAGE); 
			adSenseSpec.setAdTestEnabled(false);
			String res;
			
			// The ad text is taken from the same source the page was loaded from: the content when
			// present, otherwise the headline.
			if (webviewContent != null && !"".equals(webviewContent)) {
				int num = webviewContent.length();
				// Lengths over 100 drop to 99, so 250 characters give 99 while exactly 100 stays
				// 100; the character replacements below keep the length, so the substring stays in
				// range.
				if (num > 100) 
					num = 99;
				// Newlines become commas and spaces become plus signs before the text is handed
				// over as the ad contents.
				res = webviewContent.replace('\n', ',').replace(' ', '+');
				res = res.substring(0, num);
				adSenseSpec.setContents(res);				
			}
			else {
				res = this.webviewHeadline.replace('\n', ',').replace(' ', '+');
				adSenseSpec.setContents(res);				
			}
			
			adSenseSpec.setAlternateColor("FFFFFF");
			adSenseSpec.setExpandDirection(AdSenseSpec.ExpandDirection.TOP);

			// Tell the ad group to start fetching the ad.
			adView.showAds(adSenseSpec);
        }
        
        // Loading is stopped and the view and its cache are cleared before the activity finishes.
        findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webview.stopLoading();
                webview.clearView();
                webview.clearCache(true);
                webviewContent = null;
                finish();
                System.gc();
            }
        });
        findViewById(R.id.ButtonOpenBrowser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                webview.stopLoading();
                webview.clearView();
                webview.clearCache(true);
                webviewContent = null;
                // With no address this button leaves the screen open, although the view has
                // already been stopped and cleared above.
                if (webviewUrl != null && !"".equals(webviewUrl)) {
	                Uri uri = Uri.parse(webviewUrl);
	                
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	                browserIntent.setData(uri);
	                startActivity(browserIntent);
	                finish();
	                System.gc();
                }
            }
        });
        
        
	}
    
    public class FlyscreenWebViewClient extends WebViewClient {
        TextView progress;
        Context context;
        
        public FlyscreenWebViewClient(Context _context, TextView _progress) {
        	this.progress = _progress;
        	this.context = _context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView  view, String url ) {
            // Returning true after loading the URL here keeps followed links inside this view
            // instead of passing them to another app.
            view.loadUrl( url );
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
        	progress.setVisibility(View.VISIBLE);
        	progress.setText(context.getString(R.string.loading_webpage));
        }
        @Override
        public void onPageFinished(WebView view, String url){
        	progress.setVisibility(View.GONE);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        	// The message shows the failing address on its own line, then the numeric error code
        	// and the description, for example "404: Not Found".
        	progress.setText(context.getString(R.string.error_loading_url) + "\n"+failingUrl +  "\n" + errorCode + ": " +description);
        }
    }


}
