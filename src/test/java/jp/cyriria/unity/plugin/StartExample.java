/*
 * Runs the plugin once under Robolectric and prints what happened instead of asserting anything.
 * The steps copy the host's startup order: the activity first, then init with the game object
 * name, then a load and a show. The stub's static message list then shows what Unity would have
 * received.
 */
package jp.cyriria.unity.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the plugin in its host, as the README shows: Robolectric starts CustomActivity and this
 * plays Unity's part. Run it with: mvn -q test -Dtest=StartExample -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		// Robolectric's media player plays nothing: give the opening sound a length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The activity must exist before init, which attaches its layout to it.
		Robolectric.setupActivity(CustomActivity.class);
		WebIntegrate plugin = new WebIntegrate();
		plugin.init("WebGameObject");
		// Robolectric's web view fetches nothing: have it report each page as loaded
		WebView main = (WebView) ((ViewGroup) WebIntegrate.rootView.findViewById(R.id.webView)).getChildAt(0);
		// The main WebView is the first child of the container with id webView.
		shadowOf(main).performSuccessfulPageLoadClientCallbacks();

		// With no -Durl given, this falls back to the example.com page.
		plugin.loadURL(System.getProperty("url", "https://example.com/"));
		plugin.setVisibility(true, 0);
		// Runs the work posted to the main thread so that the printed URL and messages include it.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("main web view loaded: " + shadowOf(main).getLastLoadedUrl());
		for (String[] message : UnityPlayer.messages) {
			System.out.println("Unity received: " + String.join(" ", message));
		}
	}
}
