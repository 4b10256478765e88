/*
 * Stand-in for Unity's player view, not Unity: the engine is not rebuilt here. It only lets the
 * plugin run in its Android host. The view is an empty FrameLayout, the activity that makes it
 * becomes currentActivity, and each message sent to a game object is recorded in messages, where
 * a run or a test reads it, instead of reaching C#.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	/** Each message as {gameObject, method, message}, in the order sent. */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

	public UnityPlayer(Context context) {
		super(context);
		currentActivity = (Activity) context;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] { gameObject, method, message });
	}
}
