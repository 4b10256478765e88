/*
 * Lays an Android web UI over a Unity activity and lets the game drive it. init inflates a layout
 * named "main" on top of the Unity content and builds a UnityView, a main web view and an overlay
 * web view that share one loading indicator. Each public call from Unity posts its work to the UI
 * thread and goes to the main or the overlay view, chosen by a type code or by the view in front.
 * handleUrl decides which links the web views may follow: it passes "unity:" links to the game
 * object, runs slide commands and sends other schemes to outside apps. init must run first,
 * because every view field stays null until its posted runnable has finished.
 */
package jp.cyriria.unity.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

@SuppressLint("SetJavaScriptEnabled")
public class WebIntegrate  implements View.OnClickListener, OnClickBackKeyListener {

	/**
	 * Starts true and is set to false in init when WebResourceResponse cannot be loaded. Nothing
	 * in this class sets it back to true.
	 */
	public static boolean isWebResouceCacheSupported = true;
	
	/**
	 * Static, so every instance shares it. init sets it, destroy detaches it, and the slide
	 * methods move it.
	 */
	protected static ViewGroup rootView = null;
	protected UnityView unityView;

	private MainWebView mainWebView;
	private OverlayWebView overlayWebView;

	private ToolView toolView;
	private SlideMenuView menuView;

	public final String SLIDE_STATE_LEFT = "left";
	public final String SLIDE_STATE_RIGHT = "right";
	public final String SLIDE_STATE_NONE = "none";
	/**
	 * These two codes are the only values that loadURL and setVisibility act on. Any other type
	 * value does nothing.
	 */
	public final int VIEWTYPE_MAIN = 0;
	public final int VIEWTYPE_OVERLAY = 4;
	/**
	 * Marks the view in front. Only setVisibility changes it, and goBack, canGoBack and the back
	 * key all read it.
	 */
	public int viewType=VIEWTYPE_MAIN;
	/**
	 * Changed at once on the calling thread by slideToRight and resignSlide, before their
	 * animations are posted.
	 */
	private String slideState = SLIDE_STATE_NONE;

	private int displayWidth;
	private int displayHeight;

	private ImageView loadingImageView;
	private AnimationDrawable loadingAnimation;
	private View loadingView;
	
	private AlertDialog dialog;
	private boolean dialogShow;
	private int dialogClickedButton;
	private Resources resources = null;
	private String gameObject = null;


	/** 앱 시작 시 캐시할 URL 목록 */
	public static String[] firstWebCacheUrlList;

	/**
	 * Logs the view tree depth-first, with nSpace as the depth. A plain View makes the ViewGroup
	 * cast throw, which ends the recursion at the leaves. A null view is logged and also stops
	 * there.
	 */
	protected void dispLayout( View view, int nSpace ) {

		Log.d("Unity", "view:"+nSpace+":"+ view );
		
		try {
			int nNextSpace = nSpace+1;
			ViewGroup vg = (ViewGroup)view;

			if ( vg != null ){
		        for ( int i = 0; i < vg.getChildCount(); i++ ) {
		        	dispLayout( vg.getChildAt(i), nNextSpace );
		        }
			}
			
		} catch ( ClassCastException e ){
			// ViewGroup이 아닌 View는 자식이 없다
		}
	}


	@SuppressLint("NewApi")
	public void init(final String gameObject){

		Log.d("Unity", "Init: "+ gameObject);

		final Activity activity = UnityPlayer.currentActivity;
		this.gameObject = gameObject;

		// 웹 캐시 기능 지원 여부를 판별한다
		try{
			// Only checks whether the class exists. It is never used here.
			Class.forName("android.webkit.WebResourceResponse");
		}catch(ClassNotFoundException e){
			isWebResouceCacheSupported = false;
			e.printStackTrace();
		}

		// Static hook, so back key presses now reach OnClickBackKey on this instance.
		CustomActivity.onClickBackKeyListener = this;

		activity.runOnUiThread(new Runnable() {
			public void run() {

				// Runs later on the UI thread. Code that runs right after init returns may still
				// find these fields null.
				resources = activity.getResources();

				displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
				displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

				// The layout and the ids below are looked up by name with getIdentifier, so the
				// host app must ship resources named "main", "loading", "image_animation",
				// "webView" and "overlayWebView".
				rootView = (ViewGroup)activity.getLayoutInflater().inflate(resources.getIdentifier("main", "layout", activity.getPackageName()), null);
				activity.addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				rootView.setFocusable(true);
				rootView.setFocusableInTouchMode(true);

				// Uses a software layer on the models that canUseHardwareAccelerated lists.
				if(!canUseHardwareAccelerated())
					rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				loadingView = activity.findViewById(resources.getIdentifier("loading", "id", activity.getPackageName()));
				// Alpha 90 out of 255 makes the overlay background about 35% opaque.
				loadingView.getBackground().setAlpha(90);

				loadingImageView = (ImageView)activity.findViewById(resources.getIdentifier("image_animation", "id", activity.getPackageName()));
				loadingImageView.setScaleType(ImageView.ScaleType.MATRIX);

				ViewGroup.LayoutParams layoutParams = loadingImageView.getLayoutParams();
				loadingImageView.setLayoutParams(layoutParams);

				// The image's background must be an AnimationDrawable, or this cast throws.
				loadingAnimation = null == loadingImageView ? null : (AnimationDrawable) loadingImageView.getBackground();

				loadingView.setVisibility(View.INVISIBLE);

				// The main web view and the overlay web view get the same loadingView and
				// animation, so either one can show or hide the indicator.
				unityView = new UnityView();
				unityView.initialize(WebIntegrate.this, activity);

				mainWebView = new MainWebView();
				ViewGroup lytMainWeb = (ViewGroup)activity.findViewById(resources.getIdentifier("webView", "id", activity.getPackageName()));
				mainWebView.initialize(WebIntegrate.this, activity, gameObject, lytMainWeb,loadingView,loadingAnimation);
				overlayWebView = new OverlayWebView();
				ViewGroup lytOverlayWeb = (ViewGroup)activity.findViewById(resources.getIdentifier("overlayWebView", "id", activity.getPackageName()));
				overlayWebView.initialize(WebIntegrate.this, activity, gameObject, lytOverlayWeb,loadingView,loadingAnimation);
			}
		});
	}

	/**
	 * Only detaches rootView from its parent. The web view objects and the static rootView field
	 * are kept.
	 */
	public void destroy(){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((ViewGroup)rootView.getParent()).removeView(rootView);
			}
		});
	}

	/**
	 * 지정한 ViewType의 WebView에서 URL을 연다
	 * @param url
	 * @param type
	 */
	public void loadURL(final String url, final int type) {
		Log.d("Unity", "loadurl: "+ url);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				switch (type){
					case VIEWTYPE_MAIN:
						mainWebView.loadUrl(url);
						break;
					case VIEWTYPE_OVERLAY:
						overlayWebView.loadUrl(url);
						break;
				}
			}
		});

	}

	public boolean handleUrl( String url ){

		// true를 돌려주면 WebView에서의 페이지 이동을 취소한다
		boolean bCancel = true;

		if(url.startsWith("http:") || url.startsWith("https:") || url.startsWith("javascript:"))
		{
			// 페이지이동 
			bCancel = false;
		}else if(url.startsWith("unity:")){
			// substring(6) removes the six-character "unity:" prefix.
			this.unitySendMessage("CallFromJS", url.substring(6, url.length()));
		}else if(url.startsWith("native:slideToRight")){

			//슬라이드 중이면 해제한다
			if(!isSlideNone()) {
				resignSlide();
			} else {
				slideToRight();
			}
		}else if(url.startsWith("native:slideToLeft")){
			if (!isSlideNone()) {
				resignSlide();
			}
		}else{
			// 그 외의 스킴은 외부 앱으로 연다
			this.openBrowsableActivity(url);
		}


		return bCancel;
	}

	public void loadURL(final String url){
		loadURL(url, VIEWTYPE_MAIN);
	}

	/**
	 * Always runs the script in the main view as a javascript: URL, whichever view is in front.
	 */
	public void evaluateJS(final String js) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainWebView.loadUrl("javascript:"+js);
			}
		});
		
	}

	/**
	 * 지정한 ViewType WebView을 전면 표시한다
	 * @param isVisible
	 * @param viewType
	 */
	public void setVisibility(final boolean isVisible, final int viewType) {
		
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				switch(viewType){
					// Selecting the main view sets viewType to MAIN even when isVisible is false,
					// and always hides the overlay.
					case VIEWTYPE_MAIN:
						// show front view
						WebIntegrate.this.viewType = VIEWTYPE_MAIN;
						mainWebView.setVisibility(isVisible);

						// hide back view
						overlayWebView.setVisibility(false);
						
						break;

					case VIEWTYPE_OVERLAY:
						// Hiding the overlay puts MAIN back in front without changing the main
						// view's visibility.
						WebIntegrate.this.viewType = isVisible ? VIEWTYPE_OVERLAY : VIEWTYPE_MAIN;
						overlayWebView.setVisibility(isVisible);

						break;
				}
			}
		});

		
	}

	/**
	 * 전면 View의 이력을 하나 후퇴
	 */
	public void goBack() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// 현재 표시중인 View에 뒤로가기가 존재하는 경우는 이력을 한 후퇴 
				if(viewType == VIEWTYPE_MAIN && mainWebView.isVisible() && mainWebView.canGoBack())
					mainWebView.goBack();
				
				if(viewType == VIEWTYPE_OVERLAY && overlayWebView.isVisible() && overlayWebView.canGoBack())
					overlayWebView.goBack();
				
			}
		});
	}

	/**
	 * Reads viewType on the calling thread. Unlike goBack, it ignores visibility.
	 */
	public boolean canGoBack(){
		
		if(viewType == VIEWTYPE_MAIN)
			return mainWebView.canGoBack();
		
		if(viewType==VIEWTYPE_OVERLAY)
			return overlayWebView.canGoBack();
		
		return false;
	}

	public boolean isSlideRight(){		   
		return slideState.equals(SLIDE_STATE_RIGHT);
	}

	public boolean isSlideNone(){		   
		return slideState.equals(SLIDE_STATE_NONE);	   
	}

	public boolean isSlideLeft(){		   
		return slideState.equals(SLIDE_STATE_LEFT);		   
	}

	public void slideToRight(){
		// Integer math multiplies first. For a width of 1080, 4320 / 5 gives 864 px.
		final int scrollX = displayWidth * 4 / 5;
		slideState = SLIDE_STATE_RIGHT;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				unityView.slideToRight(scrollX);
				slideViewToRight(rootView, scrollX);
			}
		});
	}

	/**
	 * A TranslateAnimation only moves the drawing. When it ends, layout pins the view at scrollX
	 * so it stays there. With width 1080, the bounds become 864..1080, so the view is 216 px wide.
	 */
	private void slideViewToRight(final View view, final int scrollX){
		TranslateAnimation ta = new TranslateAnimation(0, scrollX, 0, 0);      
		ta.setAnimationListener(new TranslateAnimation.AnimationListener() {

			public void onAnimationStart(Animation animation) {            
			}

			public void onAnimationRepeat(Animation animation) {                      
			}

			public void onAnimationEnd(Animation animation) {        
				view.layout(scrollX, 0, displayWidth, displayHeight);
				view.setAnimation(null);

				Log.d("Unity", "params:"+view.getLayoutParams().width+":"+view.getLayoutParams().height);
			}
		});
		// 50 ms, the same as the slide back.
		ta.setDuration(50);
		view.startAnimation(ta);
	}

	public void resignSlide(){
		// Same offset as slideToRight, so the slide back starts where the view was left.
		final int scrollX = displayWidth * 4 / 5;
		slideState = SLIDE_STATE_NONE;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				unityView.resignSlide();
				resignSlideView(rootView, scrollX);
			}
		});
	}

	private void resignSlideView(final View view, final int scrollX){

		// Moves the view to full width first. It then animates from scrollX to 0 so it looks like
		// it slides back into place.
		view.layout(0, 0, displayWidth, displayHeight);
		TranslateAnimation ta = new TranslateAnimation(scrollX, 0, 0, 0);      
		ta.setAnimationListener(new TranslateAnimation.AnimationListener() {

			public void onAnimationStart(Animation animation) {            
			}

			public void onAnimationRepeat(Animation animation) {                      
			}

			public void onAnimationEnd(Animation animation) {                                  
				view.setAnimation(null);
				Log.d("Unity", "params:"+view.getLayoutParams().width+":"+view.getLayoutParams().height);
			}
		});
		ta.setDuration(50);
		view.startAnimation(ta);
	}

	/**
	 * Closes the slide on a click from any view that has this listener. If nothing is slid, it
	 * does nothing.
	 */
	public void onClick(View view) {
		// 슬라이드가 닫혀있지 않은 경우 슬라이드를 해제한다 
		if ( !this.isSlideNone() ) {
			this.resignSlide();
		}
	}

	/////////////////// OS Dialog //////////////////

	/**
	 * OS Dialog를 표시하고 닫힐 때 Unity에 통지한다
	 * @param message
	 * @param title
	 * @param okButton
	 * @param cancelButton
	 */
	public int showAlert(
			final String message,
			final String title, final String okButton,
			final String cancelButton){
		
		return this.showAlert(message, title, okButton, cancelButton, new DialogInterface.OnClickListener() {                    
			public void onClick(DialogInterface dialog, int id) {
				// Sends the button id as text, "-1" for BUTTON_POSITIVE and "-2" for
				// BUTTON_NEGATIVE.
				unitySendMessage("CloseAlert", Integer.toString(id));
			}

		});
	}
	
	/**
	 * UI Thread에서 OS Dialog를 표시한다
	 * 다이어로그의 콜백을 받는다
	 * @param message
	 * @param title
	 * @param okButton
	 * @param cancelButton
	 * @param listener 콜백 리스너
	 */
	public int showAlert(final String message,
						 final String title, final String okButton,
						 final String cancelButton, final DialogInterface.OnClickListener listener){
		final Activity activity = UnityPlayer.currentActivity;

		dialogShow = true;


		Log.d("Unity", "dialog open pre:");

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if(null != title){
					builder.setTitle(title);
				}

				if(null != message){
					builder.setMessage(message);
				}

				// With no cancel text, back and outside taps cannot close the dialog, so only OK
				// closes it.
				if(null == cancelButton || "".equals(cancelButton)){
					builder.setCancelable(false);
				}else{
					builder.setCancelable(true);
					builder.setNegativeButton(cancelButton, listener);
					// A cancel through back or an outside tap is reported as BUTTON_NEGATIVE, the
					// same as the cancel button.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}

				builder.setPositiveButton(okButton, listener);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// Always returns 1 before the dialog appears. The choice arrives later through the
		// listener.
		return 1;
	}

	/**
	 * 초기화 시 지정된 GameObject에 메시지를 보낸다
	 * @param methodName
	 * @param parameter
	 */
	public void unitySendMessage(String methodName, String parameter) {
		// Uses the game object name stored by init. Before init it is null.
		UnityPlayer.UnitySendMessage(gameObject, methodName, parameter);
	}

	public void showLoading(){

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The loading indicator is only driven through the main web view.
				mainWebView.showLoading();
			}
		});
	}

	public void hideLoading() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainWebView.hideLoading();
			}
		});
	}

	
	public void openActivity(final String url) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// If no app can handle the URI, the exception is only printed.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void openBrowsableActivity(final String url) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {

				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Clears component and selector and adds CATEGORY_BROWSABLE, so the intent
				// resolves implicitly and only browsable activities can match.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * With history in the front view, it goes back. With main in front and no history, it finishes
	 * the activity. With the overlay in front and no history, nothing happens.
	 */
	public void OnClickBackKey() {
		
		// 뒤로가기가 가능한 경우에는 web페이지를 과거의 페이지로 후퇴시킨다 
		if(canGoBack()){
			this.goBack();
			
		// 전면화면이 main인 경우는 어플을 종료 
		}else if(viewType == this.VIEWTYPE_MAIN){
			final Activity activity = UnityPlayer.currentActivity;
			activity.finish();			
		}
		
	}



	/**
	 * Resource에서 WEB캐시 디렉토리에 필요한  파일을 저장하다 
	 * */
	public void storeCacheBulk(){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run() {
				
				// The list is used once and then set to null, so later calls do nothing until it
				// is filled again.
				if(WebIntegrate.firstWebCacheUrlList != null){
					mainWebView.storeResourcesBulk(firstWebCacheUrlList);
					firstWebCacheUrlList = null;
				}				
			}
		});		
		
	}
	
	/**
	 * 본 어플 내에서 보존되어 있는 로컬 파일 캐시를 전부 파기한다 
	 */
	public void deleteAppLocalCache(){
		
		// Runs on the calling thread, not the UI thread, and passes null to deleteCacheAll.
		final Activity activity = UnityPlayer.currentActivity;
		FileCacheManager fcm = FileCacheManager.getInstance(activity.getBaseContext());		
		fcm.deleteCacheAll(null);
		Log.d("Unity", "deleteAppLocalCache End");
		
	}

	private boolean canUseHardwareAccelerated() {
		// Returns false only for the two listed models. Every other device keeps hardware
		// acceleration.
		String model = Build.MODEL;
		Log.d("Unity", "model: " + model);
		if (model.equals("L-02E")) {
			return false;
		}
		if (model.equals("LGL21")) {
			return false;
		}
		return true;
	}

}
