/*
 * Hosts a WebView inside a Unity-supplied container and ties its page lifecycle to a Unity game
 * object. initialize must run first: it builds the view, wires the Chrome and page clients and a
 * JavaScript bridge named "Unity", and hides the container. Page loads show a spinner dialog or a
 * supplied animation, and send TriggerStartLoad, TriggerFinishLoad or TriggerError messages to the
 * game object. Resources can be pre-downloaded in the background into FileCacheManager, and on
 * newer systems requests are answered from that cache when present.
 */
package jp.cyriria.unity.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpException;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class MainWebView {
	private WebIntegrate plugin;
	private Activity activity;
	private ViewGroup webViewContainer;
	private WebView webView;
	private String gameObject;
	private ProgressDialog loading;
	private AnimationDrawable loadingAnimation;
	private View loadingView;
	// 100 * 1024 * 1024 = 104,857,600 bytes.
	private final int CACHE_SIZE_MAX = 100*1024*1024; // 100MB

	public MainWebView() {
	}
	
	@SuppressLint("JavascriptInterface")
	public void initialize(WebIntegrate inPlugin,
						   Activity currentActivity,
						   String inGameObject,
						   ViewGroup viewGroup,
						   View view,
						   AnimationDrawable animation) {
        plugin = inPlugin;
        gameObject = inGameObject;
        webViewContainer = viewGroup;
        activity = currentActivity;

        loading = new ProgressDialog(currentActivity);
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading.setMessage("Now Loading...");
        // Non-cancelable, so the dialog closes only through hideLoading or the page callbacks.
        loading.setCancelable(false);
        loadingView = view;
        // When animation is null the spinner dialog is used everywhere instead and view is never
        // touched.
        loadingAnimation = animation;
        
        // Create WebView
        webView = new WebView(currentActivity);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebChromeClient(new UnityChromeClient());
        webView.setWebViewClient(new UnityWebViewClient());
        // Page JavaScript reaches the bridge as the global "Unity" object, built with the same
        // game object name.
        webView.addJavascriptInterface(new WebViewPluginInterface(inGameObject), "Unity");
        
        webView.setBackgroundColor(Color.BLACK);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(true); 
        webSettings.setAppCacheEnabled(true);
        
        webSettings.setAppCacheMaxSize(CACHE_SIZE_MAX);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // The WebView fills the container, which stays hidden until show or setVisibility(true).
        viewGroup.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));       

        viewGroup.setVisibility(View.GONE);
        Log.d("Unity", "WebIntegrate Init End");
	}
	
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public boolean isVisible() {
		// Visibility is read from the container, matching what show and hide change.
		return webViewContainer.getVisibility() == View.VISIBLE;
	}
	
	public void setVisibility(boolean visible) {
		if (visible) {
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
	
	public void setUserAgent(String agent) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setUserAgentString(agent);
	}
	
	public void goBack() {
		Log.d("Unity", "MainWebView goBack");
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

    public void showLoading() {
        // Which indicator is used depends only on whether an animation was supplied, the same rule
        // the page callbacks follow.
        if (loadingAnimation == null) {
        	loading.show();
        } else {
        	loadingView.setVisibility(View.VISIBLE);
        	loadingAnimation.start();
        }
    }
    
    public void hideLoading() {
        if (loadingAnimation == null) {
        	loading.dismiss();
        } else {
        	loadingView.setVisibility(View.INVISIBLE);
        	loadingAnimation.stop();
        }
    }
    
    public void storeResourcesBulk(String[] url) {
		Log.d("Unity", "storeResourcesBulk");
    	try{
    		ArrayList<URL> urlArray = new ArrayList<URL>();
    		// All URLs are parsed before any download starts; one malformed entry logs and aborts
    		// the whole batch.
    		for (String urlPath : url) {
	    		urlArray.add(new URL(urlPath));
    		}
    		// Downloads run off the main thread in one task, one URL after another.
    		new HttpGetTask().execute(urlArray.toArray(new URL[urlArray.size()]));
    		
    	} catch (MalformedURLException e) {
    		Log.d("Unity", e.getMessage());
    	}
    }
    
    // Returns the response stream after it has been written to the cache and closed, or null on
    // failure; HttpGetTask reads it only as a success flag.
    protected InputStream storeResourceFromURL(URL url){
    	HttpURLConnection httpConn = null;
    	InputStream inputStream = null;
		try {
			httpConn = (HttpURLConnection)url.openConnection();
	        httpConn.setRequestMethod("GET");
	        httpConn.connect();
	    	if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    		inputStream = httpConn.getInputStream();
		    	FileCacheManager.getInstance(activity).saveFileFromInputStream(inputStream, url);
	    		inputStream.close();
	    	}else{
	    		// Any status other than 200 goes through HttpException so the log names the URL
	    		// path.
	    		throw new HttpException();
	    	}
		} catch (IOException e) {
	    	Log.e("Unity", e.getMessage());
		} catch (HttpException e) {
	    	Log.e("Unity", "Couldn't load: " + url.getFile());
		}finally{
			// The connection is released on success and failure alike.
			if (httpConn != null) httpConn.disconnect();
		}
    	return inputStream;
    }

	private class UnityChromeClient extends WebChromeClient {
		/**
		 * Launches the system chooser for any file type and parks the page's callback on the
		 * activity, which answers it in onActivityResult. The activity must be a CustomActivity or
		 * the cast throws.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			((CustomActivity)activity).mUploadMessage = uploadMsg;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			activity.startActivityForResult(Intent.createChooser(intent, null), CustomActivity.FILECHOOSER_RESULTCODE);
		}
	}
	
	protected class HttpGetTask extends AsyncTask<URL, Void, Boolean> {
		
	    @Override
	    protected Boolean doInBackground(URL... url) {
	    	// True if at least one URL was downloaded and cached.
	    	boolean isCached = false;
	    	
	    	for (URL urlPath : url) {
	    		InputStream inputStream = storeResourceFromURL(urlPath);
	    		if (inputStream != null) {
	    			isCached = true;
	    		}		
	    	}
			return isCached;
	    }
	}

	private class UnityWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The plugin sees every navigation first; only if it returns false does default
			// WebView handling decide.
			boolean retValue = plugin.handleUrl(url);
			if(!retValue) {
				retValue = super.shouldOverrideUrlLoading(view, url);
			}
			return retValue;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			activity.setProgressBarIndeterminateVisibility(true);
			
	        if (loadingAnimation == null) {
	        	loading.show();
	        } else {
	        	loadingView.setVisibility(View.VISIBLE);
	        	loadingAnimation.start();
	        }
			UnityPlayer.UnitySendMessage(gameObject, "TriggerStartLoad", url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.requestFocus(View.FOCUS_DOWN);
			activity.setProgressBarIndeterminateVisibility(false);
			
	        if (loadingAnimation == null) {
	        	loading.dismiss();
	        } else {
				loadingView.setVisibility(View.INVISIBLE);
				loadingAnimation.stop();
	        }
			UnityPlayer.UnitySendMessage(gameObject, "TriggerFinishLoad", url);
		}
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			// エラー
			webView.loadData("<html></html>", "text/html", "UTF-8");
			// The failed page has just been replaced by an empty document; the loading indicator
			// is now cleared as on a normal finish.
			activity.setProgressBarIndeterminateVisibility(false);
			
	        if (loadingAnimation == null) {
	        	loading.dismiss();
	        } else {
				loadingView.setVisibility(View.INVISIBLE);
				loadingAnimation.stop();
	        }
			
			// Unity is told of the failure before the alert appears. Pressing OK reloads the same
			// failing URL through the plugin, so the user can retry repeatedly.
			UnityPlayer.UnitySendMessage(gameObject, "TriggerError", failingUrl);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					plugin.loadURL(failingUrl);
        		}
        	};
			plugin.showAlert("ネットワーク接続の設定を確認して通信状態のよい場所で再度お試しください。",
					"ネットワークに接続できませんでした",
					"OK", null, listener);
		}
		
		@Override
		public void onLoadResource(WebView view, String url){
			Log.d("Unity", "onLoadResource:" + url);
			super.onLoadResource(view, url);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			Log.d("Unity", "shouldInterceptRequest url :" + url);
			WebResourceResponse wr;
			// The cache is consulted only above API 15 and when WebIntegrate enables it; otherwise
			// the default request path is taken.
			if(android.os.Build.VERSION.SDK_INT <= 15 || !WebIntegrate.isWebResouceCacheSupported){
				wr = super.shouldInterceptRequest(view, url);
			}else{
				try {
					wr = FileCacheManager.getInstance(activity).getWebResourceResponseFromURL(new URL(url));
				} catch (IOException e) {
					// An uncached URL (FileNotFoundException) or an unparsable one
					// (MalformedURLException) falls back to the default, letting the WebView load
					// it normally.
					wr = super.shouldInterceptRequest(view, url);
				}
			}
			return wr;
		}
	}
}
