/*
 * Shows a full-size WebView over the game inside a container that starts hidden, exposes a
 * JavaScript bridge named "Unity", and reports page loads and errors to the Unity game object.
 * initialize must run first, because every other method uses the WebView, container and dialog it
 * creates. While a page loads, a spinner ProgressDialog is shown when no AnimationDrawable was
 * given; otherwise loadingView is made visible and the animation runs. UnityWebViewClient offers
 * each link to plugin.handleUrl first. On a load error it blanks the page, notifies Unity and
 * shows an alert whose OK button reloads the failing URL through plugin.loadURL.
 */
package jp.cyriria.unity.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class OverlayWebView {
    private WebIntegrate plugin;
    private String gameObject;
    private ViewGroup webViewContainer;
    private ProgressDialog loading;
    private View loadingView;
    private AnimationDrawable loadingAnimation;
    private WebView webView;
    private Activity activity;
    // 100*1024*1024 = 104,857,600 bytes, the upper bound handed to setAppCacheMaxSize.
    private final int CACHE_SIZE_MAX = 100*1024*1024;

    // The activity layout must contain a view with id "closeButton", looked up by name below;
    // without it, findViewById returns null and setOnClickListener throws.
    public void initialize(WebIntegrate plugin, Activity activity, String gameObject, ViewGroup webViewContainer, View loadingView, AnimationDrawable loadingAnimation) {
        this.plugin = plugin;
        this.gameObject = gameObject;
        this.webViewContainer = webViewContainer;
        this.activity = activity;
        // The dialog is always built, but it is only used when loadingAnimation is null.
        loading = new ProgressDialog(activity);
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading.setMessage("Now Loading...");
        loading.setCancelable(false);
        this.loadingView = loadingView;
        this.loadingAnimation = loadingAnimation;

        webView = new WebView(activity);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebChromeClient(new UnityChromeClient());
        webView.setWebViewClient(new UnityWebViewClient());
        // Page scripts reach WebViewPluginInterface as window.Unity; it is bound to the same
        // gameObject that receives the load and error messages.
        webView.addJavascriptInterface(new WebViewPluginInterface(gameObject), "Unity");

        webView.setBackgroundColor(Color.BLACK);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(CACHE_SIZE_MAX);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The id is resolved at runtime from the package's resources, so the button can live in
        // the host layout rather than in this class.
        Button button = (Button)activity.findViewById(activity.getResources().getIdentifier("closeButton", "id", activity.getPackageName()));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                hide();
                // Closing also resets plugin.viewType to VIEWTYPE_MAIN, so the plugin's view state
                // follows the overlay being dismissed.
                plugin.viewType = plugin.VIEWTYPE_MAIN;
            }
        });

        // MATCH_PARENT fills the container; the container is then set to GONE so the overlay takes
        // no layout space until show is called.
        webViewContainer.addView(webView, new RelativeLayout.LayoutParams(WebView.LayoutParams.MATCH_PARENT, WebView.LayoutParams.MATCH_PARENT));
        webViewContainer.setVisibility(View.GONE);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public boolean isVisible() {
        // Visibility is read from the container, not the WebView, matching what show and hide
        // change.
        return webViewContainer.getVisibility() == View.VISIBLE;
    }

    public void setVisibility(boolean visibility) {
        if(visibility) {
            show();
        } else {
            hide();
        }
    }

    public void show() {
        webViewContainer.setVisibility(View.VISIBLE);
    }

    public void hide() {
        webViewContainer.setVisibility(View.GONE);
    }

    public void setUserAgent(String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void setBackground(int color) {
        webView.setBackgroundColor(color);
    }

    // Uses the same dialog-or-animation choice as the page callbacks, so a manual show can be
    // ended by hideLoading or by onPageFinished.
    public void showLoading() {
    	if(loadingAnimation == null) {
    		loading.show();
    	} else {
            this.loadingView.setVisibility(View.VISIBLE);
            loadingAnimation.start();
    	}
    }
    
    public void hideLoading() {
    	if(loadingAnimation == null) {
    		loading.dismiss();
    	} else {
            this.loadingView.setVisibility(View.INVISIBLE);
    		loadingAnimation.stop();
    	}
    }

    private class UnityChromeClient extends WebChromeClient {}

    private class UnityWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // return: 当処理をこのClient内で処理するかどうか
            boolean ret = plugin.handleUrl(url);
            // When the plugin does not claim the URL, the default client answer is used, which
            // lets the WebView load the link itself.
            if (! ret) {
                ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The title-bar spinner and the dialog or animation are started together and stopped
            // together in onPageFinished and onReceivedError.
            activity.setProgressBarIndeterminateVisibility(true);
            if(loadingAnimation == null) {
                loading.show();
            } else {
                OverlayWebView.this.loadingView.setVisibility(View.VISIBLE);
                loadingAnimation.start();
            }

            // The loading URL is sent to the game object's TriggerStartLoad method.
            UnityPlayer.UnitySendMessage(gameObject, "TriggerStartLoad", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Focus is requested after each load so key input goes to the page.
            view.requestFocus(View.FOCUS_DOWN);
            activity.setProgressBarIndeterminateVisibility(false);
            if(loadingAnimation == null) {
            	loading.dismiss();
            } else {
                OverlayWebView.this.loadingView.setVisibility(View.INVISIBLE);
            	loadingAnimation.stop();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        	// An empty document replaces whatever the WebView would show for the failed load,
        	// before the alert appears.
        	webView.loadData("<html></html>", "text/html", "UTF-8");
            activity.setProgressBarIndeterminateVisibility(false);
        	if(loadingAnimation == null) {
        		loading.dismiss();
        	} else {
                OverlayWebView.this.loadingView.setVisibility(View.INVISIBLE);
        		loadingAnimation.stop();
        	}
            // Unity receives the failing URL through TriggerError before the alert is shown.
            UnityPlayer.UnitySendMessage(gameObject, "TriggerError", failingUrl);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// failingUrl is final so this listener can capture it; pressing OK retries the
                	// same URL through the plugin.
                	plugin.loadURL(failingUrl);
                }
            };
            plugin.showAlert("ネットワーク接続の設定を確認して通信状態のよい場所で再度お試しください。",
            		"ネットワークに接続できませんでした", "OK", null, listener);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }
}
