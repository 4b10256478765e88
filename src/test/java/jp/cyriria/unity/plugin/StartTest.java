package jp.cyriria.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startLaysMainOverUnityWithHiddenWebViews() {
		CustomActivity activity = Robolectric.setupActivity(CustomActivity.class);
		new WebIntegrate().init("Game");

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(WebIntegrate.rootView, content.getChildAt(1));
		for (int id : new int[] { R.id.webView, R.id.overlayWebView }) {
			ViewGroup container = activity.findViewById(id);
			assertEquals(View.GONE, container.getVisibility());
			assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof WebView);
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
	}
}
