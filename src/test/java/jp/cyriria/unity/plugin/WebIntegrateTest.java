package jp.cyriria.unity.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs that Unity reaches through WebIntegrate, after Android has started CustomActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebIntegrateTest {
	private CustomActivity activity;
	private WebIntegrate plugin;
	private ViewGroup content;

	@Before
	public void start() {
		UnityPlayer.messages.clear();
		activity = Robolectric.setupActivity(CustomActivity.class);
		plugin = new WebIntegrate();
		plugin.init("Game");
		content = activity.findViewById(android.R.id.content);
	}

	private WebView webView(int containerId) {
		ViewGroup container = activity.findViewById(containerId);
		return (WebView) container.getChildAt(container.getChildCount() - 1);
	}

	private void assertLastMessage(String method, String message) {
		assertArrayEquals(new String[] { "Game", method, message }, UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	@Test
	public void startLaysMainOverUnityWithHiddenWebViews() {
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(WebIntegrate.rootView, content.getChildAt(1));
		for (int id : new int[] { R.id.webView, R.id.overlayWebView }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
			assertSame(activity, webView(id).getContext());
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void backKeyGoesBackInFrontViewThenFinishes() {
		WebView main = webView(R.id.webView);
		shadowOf(main).pushEntryToHistory("https://game.test/1");
		shadowOf(main).pushEntryToHistory("https://game.test/2");
		plugin.setVisibility(true, plugin.VIEWTYPE_MAIN);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals("https://game.test/1", main.getUrl());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void slideLinkMovesViewsAsideAndSecondLinkOrTapResigns() {
		WebView main = webView(R.id.webView);
		FrameLayout.LayoutParams unity = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
		int scrollX = activity.getWindowManager().getDefaultDisplay().getWidth() * 4 / 5;

		assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "native:slideToRight"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(plugin.isSlideRight());
		assertEquals(scrollX, unity.leftMargin);
		assertEquals(scrollX, WebIntegrate.rootView.getLeft());

		shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "native:slideToRight");
		assertTrue(plugin.isSlideNone());
		assertEquals(0, unity.leftMargin);
		assertEquals(0, WebIntegrate.rootView.getLeft());

		plugin.slideToRight();
		plugin.onClick(main);
		assertTrue(plugin.isSlideNone());
		assertEquals(0, unity.leftMargin);
	}

	@Test
	public void destroyTakesAwayTheLayoutAndLeavesUnity() {
		View root = WebIntegrate.rootView;
		plugin.destroy();
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertEquals(null, root.getParent());
	}
}
