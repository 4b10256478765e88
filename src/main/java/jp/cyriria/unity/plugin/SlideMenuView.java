/*
 * Adds a WebView directly to the activity content at wrap-content size, meant to host a menu page.
 * loadUrl remembers the URL it loads, and the client keeps only that exact URL inside this view.
 * Every other link is stopped here and handed to integrate.loadURL, so menu entries open in the
 * main view.
 */
package jp.cyriria.unity.plugin;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class SlideMenuView {
	private WebView webView;
	private WebIntegrate integrate;
	private String menuUrl;

	public void initialize(WebIntegrate integrate, Activity activity) {
		this.integrate = integrate;
		UnityMenuViewClient navigationViewClient = new UnityMenuViewClient();
		this.webView = new WebView(activity);
		this.webView.setFocusable(true);
		this.webView.setFocusableInTouchMode(true);
		this.webView.setVerticalScrollbarOverlay(true);
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webView.setWebViewClient(navigationViewClient);
		FrameLayout.LayoutParams navigation_params = new FrameLayout.LayoutParams(
				WebView.LayoutParams.WRAP_CONTENT, WebView.LayoutParams.WRAP_CONTENT);
		activity.addContentView(this.webView, navigation_params);
	}

	public void loadUrl(String url) {
    	this.menuUrl = url;
    	this.webView.loadUrl(url);
	}

    private class UnityMenuViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The match is exact string equality, so "…/menu" and "…/menu#top" differ and the
            // second goes to the main view.
            if(url.equals(SlideMenuView.this.menuUrl)) {
            	Log.d("Unity", "menu:" + url);
                return super.shouldOverrideUrlLoading(view, url);
            } else {
            	Log.d("Unity", "main:" + url);
            	// Loading is stopped before forwarding so the menu view keeps showing the menu
            	// page.
            	view.stopLoading();
        		SlideMenuView.this.integrate.loadURL(url);
            }

            // Returning true tells the WebView it should not load the forwarded link itself.
            return true;
        }
    }
}
