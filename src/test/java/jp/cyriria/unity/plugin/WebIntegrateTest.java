/*
 * Each test starts CustomActivity with Robolectric, binds a WebIntegrate to the game object
 * "Game", and then drives it through plugin calls, view clicks, key events and WebViewClient
 * callbacks. Results are read through Robolectric shadows and through the messages that the
 * UnityPlayer stub records. UnityPlayer.messages, WebIntegrate.rootView and
 * WebIntegrate.firstWebCacheUrlList are static, so setup clears the messages and each test reads
 * the root view again. Dialog buttons deliver their clicks through the main looper, so those tests
 * idle it before they check.
 */
package jp.cyriria.unity.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.cyriria.unity.plugin.notification.NotificationMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The jobs that Unity reaches through WebIntegrate, after Android has started CustomActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebIntegrateTest {
	private CustomActivity activity;
	private WebIntegrate plugin;
	private ViewGroup content;

	/**
	 * The order is fixed: the media info must be set before the activity plays its opening sound,
	 * and the activity must exist before init.
	 */
	@Before
	public void start() {
		// The list is static and outlives each test; clearing it keeps assertLastMessage from
		// matching an earlier test's message.
		UnityPlayer.messages.clear();
		// Gives every source a 1000 ms length with no preparation delay, so the opening sound can
		// prepare and later complete; the sound test idles past this length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity = Robolectric.setupActivity(CustomActivity.class);
		plugin = new WebIntegrate();
		plugin.init("Game");
		content = activity.findViewById(android.R.id.content);
	}

	/**
	 * The id names a container, not the WebView: visibility is asserted on the container, and
	 * loads are read from its last child.
	 */
	private WebView webView(int containerId) {
		ViewGroup container = activity.findViewById(containerId);
		return (WebView) container.getChildAt(container.getChildCount() - 1);
	}

	/**
	 * Only the newest message is compared; when nothing has been sent, get(-1) throws instead of
	 * failing the assertion.
	 */
	private void assertLastMessage(String method, String message) {
		assertArrayEquals(new String[] { "Game", method, message }, UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	/**
	 * Unity sits as child 0 and the plugin layout as child 1, which puts the layout on top. Both
	 * WebViews start hidden with GONE, while the loading view uses INVISIBLE.
	 */
	@Test
	public void startLaysMainOverUnityWithHiddenWebViews() {
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(WebIntegrate.rootView, content.getChildAt(1));
		for (int id : new int[] { R.id.webView, R.id.overlayWebView }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
			// The WebViews must be built with the activity as their context.
			assertSame(activity, webView(id).getContext());
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void loadsIntoChosenViewAndShowsIt() {
		// Without a view type the load goes to the main view.
		plugin.loadURL("https://game.test/main");
		plugin.loadURL("https://game.test/overlay", plugin.VIEWTYPE_OVERLAY);
		assertEquals("https://game.test/main", shadowOf(webView(R.id.webView)).getLastLoadedUrl());
		assertEquals("https://game.test/overlay", shadowOf(webView(R.id.overlayWebView)).getLastLoadedUrl());

		plugin.setVisibility(true, plugin.VIEWTYPE_OVERLAY);
		// Showing main after overlay hides the overlay, so only one of the two is shown at a time.
		plugin.setVisibility(true, plugin.VIEWTYPE_MAIN);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.overlayWebView).getVisibility());

		plugin.evaluateJS("start()");
		// evaluateJS loads the script into main as a javascript: URL.
		assertEquals("javascript:start()", shadowOf(webView(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void linksStayInViewGoToUnityOrOpenOutsideApp() {
		WebView overlay = webView(R.id.overlayWebView);
		WebViewClient client = shadowOf(overlay).getWebViewClient();
		// An ordinary https link returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(overlay, "https://game.test/"));

		// The "unity:" prefix is stripped and the rest, here "xyz", goes to CallFromJS.
		assertTrue(client.shouldOverrideUrlLoading(overlay, "unity:xyz"));
		assertLastMessage("CallFromJS", "xyz");

		// A market link goes out as a browsable ACTION_VIEW intent with the URL as its data.
		assertTrue(client.shouldOverrideUrlLoading(overlay, "market://details?id=game"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("market://details?id=game", intent.getDataString());

		// From here on Robolectric throws when no activity resolves an intent; the link must still
		// be reported as handled without that exception escaping.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(overlay, "nohandler:x"));
	}

	@Test
	public void pageEventsReachUnityAndDriveLoadingAnimation() {
		WebView main = webView(R.id.webView);
		WebViewClient client = shadowOf(main).getWebViewClient();
		View loading = activity.findViewById(R.id.loading);
		AnimationDrawable animation = (AnimationDrawable) activity.findViewById(R.id.image_animation).getBackground();

		// Start and finish each send their URL to Unity and toggle both the loading view and its
		// frame animation.
		client.onPageStarted(main, "https://game.test/", null);
		assertLastMessage("TriggerStartLoad", "https://game.test/");
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertTrue(animation.isRunning());
		client.onPageFinished(main, "https://game.test/");
		assertLastMessage("TriggerFinishLoad", "https://game.test/");
		assertEquals(View.INVISIBLE, loading.getVisibility());
		assertFalse(animation.isRunning());

		// Uses the four-argument error callback: Unity gets the failing URL, and an alert appears
		// whose positive button reloads that same URL.
		client.onReceivedError(main, WebViewClient.ERROR_CONNECT, "refused", "https://game.test/down");
		assertLastMessage("TriggerError", "https://game.test/down");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://game.test/down", shadowOf(main).getLastLoadedUrl());

		// showLoading and hideLoading use the same VISIBLE and INVISIBLE states as the page
		// events.
		plugin.showLoading();
		assertEquals(View.VISIBLE, loading.getVisibility());
		plugin.hideLoading();
		assertEquals(View.INVISIBLE, loading.getVisibility());
	}

	@Test
	public void pageCallsUnityObjectOfEachWebView() {
		for (int id : new int[] { R.id.webView, R.id.overlayWebView }) {
			((WebViewPluginInterface) shadowOf(webView(id)).getJavascriptInterface("Unity")).call("from page " + id);
			assertLastMessage("CallFromJS", "from page " + id);
			// File access is turned off on both views.
			assertFalse(webView(id).getSettings().getAllowFileAccess());
		}
	}

	@Test
	public void alertButtonSendsCloseAlert() {
		plugin.showAlert("Quit?", "Game", "OK", "Cancel");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The button constant is sent as a decimal string: positive is "-1" and negative is "-2".
		assertLastMessage("CloseAlert", Integer.toString(DialogInterface.BUTTON_POSITIVE));

		plugin.showAlert("Quit?", "Game", "OK", "Cancel");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertLastMessage("CloseAlert", Integer.toString(DialogInterface.BUTTON_NEGATIVE));
		// Clearing here matters: without it, the earlier negative click would let the back-press
		// check pass even if cancelling sent nothing.
		UnityPlayer.messages.clear();
		plugin.showAlert("Quit?", "Game", "OK", "Cancel");
		// Cancelling with back must report the same code as the negative button.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertLastMessage("CloseAlert", Integer.toString(DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void openActivityStartsViewIntent() {
		plugin.openActivity("https://game.test/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://game.test/news", intent.getDataString());

		// A URL that no activity can open must not throw out of openActivity.
		shadowOf(activity.getApplication()).checkActivities(true);
		plugin.openActivity("nohandler:x");
	}

	@Test
	public void closeButtonHidesOverlay() {
		plugin.setVisibility(true, plugin.VIEWTYPE_OVERLAY);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayWebView).getVisibility());
		// The close button hides only the overlay.
		activity.findViewById(R.id.closeButton).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.overlayWebView).getVisibility());
		// With no web view shown, back finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationOpensCurrentActivity() {
		// The static call needs no activity argument; the test expects exactly one notification,
		// posted under id 0.
		NotificationMaker.showNotification("New event", "Game", "The event has begun");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(1, shadowOf(manager).size());
		assertEquals("New event", notification.tickerText);
		assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The event has begun", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification must bring back CustomActivity.
		assertEquals(CustomActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void toolBarButtonLoadsItsUrlInMain() {
		// The bar is built by the test: ToolView only uses the buttons it is given, matching each
		// button to a URL by position.
		LinearLayout bar = new LinearLayout(activity);
		bar.addView(new ImageButton(activity));
		bar.addView(new ImageButton(activity));
		ToolView toolView = new ToolView();
		toolView.initialize(plugin, activity, bar);
		// initialize hides the bar until show is called.
		assertEquals(View.GONE, bar.getVisibility());
		toolView.setToolBar(new String[] { "https://game.test/home", "https://game.test/shop" }, new String[] { "home", "shop" });
		toolView.show();
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The second button opens the second URL, "shop", in the main view.
		bar.getChildAt(1).performClick();
		assertEquals("https://game.test/shop", shadowOf(webView(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void subMenuLoadsMenuAndBlanksOnError() {
		RelativeLayout container = new RelativeLayout(activity);
		SubMenuView subMenu = new SubMenuView();
		subMenu.initialize(plugin, activity, container);
		// SubMenuView puts its WebView as the container's first child; hide and show toggle the
		// container, not the WebView.
		WebView menu = (WebView) container.getChildAt(0);
		subMenu.loadUrl("https://game.test/submenu");
		assertEquals("https://game.test/submenu", shadowOf(menu).getLastLoadedUrl());
		subMenu.hide();
		assertEquals(View.GONE, container.getVisibility());
		subMenu.show();
		assertEquals(View.VISIBLE, container.getVisibility());

		shadowOf(menu).getWebViewClient().onReceivedError(menu, WebViewClient.ERROR_CONNECT, "refused", "https://game.test/submenu");
		// After an error, the menu shows an empty page instead of the browser's error page.
		assertEquals("<html></html>", shadowOf(menu).getLastLoadData().data);
	}

	@Test
	public void backKeyGoesBackInFrontViewThenFinishes() {
		WebView main = webView(R.id.webView);
		// Two entries leave /2 current with /1 behind it.
		shadowOf(main).pushEntryToHistory("https://game.test/1");
		shadowOf(main).pushEntryToHistory("https://game.test/2");
		plugin.setVisibility(true, plugin.VIEWTYPE_MAIN);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed (true) while the shown view can still go back.
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals("https://game.test/1", main.getUrl());
		assertFalse(activity.isFinishing());

		plugin.setVisibility(true, plugin.VIEWTYPE_OVERLAY);
		// With main now at its first entry and the overlay hidden again, back has nothing to undo
		// and finishes the activity.
		plugin.setVisibility(false, plugin.VIEWTYPE_OVERLAY);
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void slideLinkMovesViewsAsideAndSecondLinkOrTapResigns() {
		WebView main = webView(R.id.webView);
		FrameLayout.LayoutParams unity = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
		// Multiplies before dividing so that integer math does not make 4/5 zero; a display 320
		// pixels wide gives 320 * 4 / 5 = 256.
		int scrollX = activity.getWindowManager().getDefaultDisplay().getWidth() * 4 / 5;

		assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "native:slideToRight"));
		// The slide runs as timed work, so the looper is advanced 100 ms before the positions are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(plugin.isSlideRight());
		// Unity moves by its left margin and the plugin layout by its left edge, both by the same
		// amount.
		assertEquals(scrollX, unity.leftMargin);
		assertEquals(scrollX, WebIntegrate.rootView.getLeft());

		// A second slide link while already slid returns to the start at once, with no idling
		// needed.
		shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "native:slideToRight");
		assertTrue(plugin.isSlideNone());
		assertEquals(0, unity.leftMargin);
		assertEquals(0, WebIntegrate.rootView.getLeft());

		plugin.slideToRight();
		// A tap on the web view while slid also undoes the slide.
		plugin.onClick(main);
		assertTrue(plugin.isSlideNone());
		assertEquals(0, unity.leftMargin);
	}

	@Test
	public void destroyTakesAwayTheLayoutAndLeavesUnity() {
		View root = WebIntegrate.rootView;
		plugin.destroy();
		// Only the plugin layout is removed, and it is detached from its parent.
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertEquals(null, root.getParent());
	}

	@Test
	public void storedUrlIsAnsweredFromCacheUntilDeleted() throws Exception {
		byte[] body = "body { color: red }".getBytes("UTF-8");
		// Port 0 takes a free port; the handler gives the same CSS body for any path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/css/app.css";
		String md5 = MD5Hash.md5Java(url);
		// The cache file sits under Images/ in a folder named after the first two characters of
		// the URL's MD5; a hash starting "ab" would give Images/ab/<hash>.
		File cached = new File(activity.getFilesDir(), "Images/" + md5.substring(0, 2) + "/" + md5);
		try {
			WebIntegrate.firstWebCacheUrlList = new String[] { url };
			plugin.storeCacheBulk();
			// The download happens off the test thread, so this polls for up to 100 × 50 ms = 5 s
			// until the whole body is on disk.
			for (int i = 0; i < 100 && cached.length() < body.length; i++) {
				Thread.sleep(50);
			}
		} finally {
			// Stopping the server in finally frees the port even when the wait fails.
			server.stop(0);
		}

		WebView main = webView(R.id.webView);
		WebViewClient client = shadowOf(main).getWebViewClient();
		// The cached URL is answered from the file with the text/css type.
		WebResourceResponse response = client.shouldInterceptRequest(main, url);
		assertEquals("text/css", response.getMimeType());
		assertArrayEquals(body, response.getData().readAllBytes());
		// Any other URL, even one that only adds a query, gets null, so the WebView fetches it
		// itself.
		assertNull(client.shouldInterceptRequest(main, url + "?other"));

		// Deleting the local cache removes the stored file.
		plugin.deleteAppLocalCache();
		assertFalse(cached.exists());
	}

	@Test
	public void fileChooserHandsChosenUriOrNullToThePage() {
		WebView main = webView(R.id.webView);
		List<Uri> received = new ArrayList<>();
		Uri chosen = Uri.parse("content://media/image/1");

		// Uses the three-argument chooser callback; the chooser must be started for a result under
		// FILECHOOSER_RESULTCODE.
		shadowOf(main).getWebChromeClient().openFileChooser(received::add, "image/*", "");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CustomActivity.FILECHOOSER_RESULTCODE, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// A result of OK with data passes its Uri to the page's callback.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));

		shadowOf(main).getWebChromeClient().openFileChooser(received::add, "image/*", "");
		// A cancel with no data intent still calls back, passing null, so the page is not left
		// waiting.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(chosen, null), received);
	}

	@Test
	public void openingSoundPlaysAndIsReleasedOnCompletion() throws Exception {
		// The player is private to CustomActivity, so reflection is used to reach it.
		Field field = CustomActivity.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(activity));
		// The test waits up to 100 × 50 ms = 5 s for STARTED, because nothing guarantees the sound
		// has started when setup returns.
		for (int i = 0; i < 100 && player.getState() != ShadowMediaPlayer.State.STARTED; i++) {
			Thread.sleep(50);
		}
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Two seconds passes the 1000 ms length set in setup, so completion has fired and the
		// player is released, which puts it in END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void slideMenuKeepsItsOwnLinkAndSendsOthersToMain() {
		SlideMenuView menu = new SlideMenuView();
		menu.initialize(plugin, activity);
		menu.loadUrl("https://game.test/menu");
		// SlideMenuView adds its WebView as the last child of the activity content.
		WebView menuView = (WebView) content.getChildAt(content.getChildCount() - 1);
		assertEquals("https://game.test/menu", shadowOf(menuView).getLastLoadedUrl());

		WebViewClient client = shadowOf(menuView).getWebViewClient();
		// The menu keeps its own URL and leaves main untouched.
		assertFalse(client.shouldOverrideUrlLoading(menuView, "https://game.test/menu"));
		assertNull(shadowOf(webView(R.id.webView)).getLastLoadedUrl());
		// Any other link is taken from the menu and loaded into main.
		assertTrue(client.shouldOverrideUrlLoading(menuView, "https://game.test/shop"));
		assertEquals("https://game.test/shop", shadowOf(webView(R.id.webView)).getLastLoadedUrl());
	}
}
