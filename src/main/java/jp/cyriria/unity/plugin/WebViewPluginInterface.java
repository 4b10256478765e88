/*
 * Each instance is bound to one game object name, and every page call forwards its text unchanged
 * to that object.
 */
package jp.cyriria.unity.plugin;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/**
 * WebViewに"Unity"として追加するJavaScriptインターフェース。
 * ページからのメッセージをCallFromJSとしてGameObjectに送る
 */
public class WebViewPluginInterface {
	private final String gameObject;

	public WebViewPluginInterface(String gameObject) {
		this.gameObject = gameObject;
	}

	/**
	 * Only methods with this annotation are visible to page script on recent Android versions.
	 */
	@JavascriptInterface
	public void call(String message) {
		UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", message);
	}
}
