/*
 * Keeps the Unity player in a protected field that subclasses can use once super.onCreate has
 * returned; until then the field is null.
 */
package jp.cyriria.unity.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Unityのプレイヤーを作り、その画面をActivityのコンテンツとして表示する
 */
public class MyUnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}
}
