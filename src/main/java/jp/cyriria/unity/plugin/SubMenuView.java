/*
 * Puts a transparent-background WebView along the bottom edge of a given container, full width and
 * wrap-content height. show and hide act on the container rather than the WebView. loadUrl records
 * menuUrl, which the client compares against each link. JavaScript, DOM storage and file access
 * are turned on for the loaded page.
 */
package jp.cyriria.unity.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class SubMenuView {
	// Short names for the two LayoutParams size constants, used for the bottom-bar layout.
	final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	final int MP = ViewGroup.LayoutParams.MATCH_PARENT;

    private ViewGroup webViewContainer;
	private WebView webView;
	private WebIntegrate integrate;
	private String menuUrl;
	private Activity activity;

	public void initialize(WebIntegrate integrate, Activity activity, ViewGroup webViewContainer) {
		this.integrate = integrate;
		this.activity = activity;
		this.webViewContainer = webViewContainer;
		
		webView = new WebView(activity);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new SubMenuWebViewClient());

		// The transparent background lets whatever sits behind the container show through empty
		// parts of the page.
		webView.setBackgroundColor(Color.TRANSPARENT);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        RelativeLayout.LayoutParams toolBarLayout = new RelativeLayout.LayoutParams(MP, WC);
        // These rules pin the WebView to the container's bottom and left edges; they only take
        // effect when the container is a RelativeLayout.
        toolBarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        toolBarLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        toolBarLayout.setMargins(0, 0, 0, 0);
		this.webView.setPadding(0, 0, 0, 0);
		webViewContainer.addView(webView, toolBarLayout);
	}

	public void loadUrl(String url) {
    	this.menuUrl = url;
    	this.webView.loadUrl(url);
	}
	
    public boolean isVisible() {
        return webViewContainer.getVisibility() == View.VISIBLE;
    }

    public void show() {
        webViewContainer.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden bar frees its layout space.
        webViewContainer.setVisibility(View.GONE);
    }
    
    private class SubMenuWebViewClient extends WebViewClient { 
        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            // Both branches end with false, since the default client's answer is false, so every
            // link loads inside this view.
            if(!url.equals(SubMenuView.this.menuUrl)) {
            	return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// On error the page is replaced with an empty document; unlike the overlay, nothing is
        	// sent to Unity and no alert appears.
        	webView.loadData("<html></html>", "text/html", "UTF-8");
        }
    }
}
