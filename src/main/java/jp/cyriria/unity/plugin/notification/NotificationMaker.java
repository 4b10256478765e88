/*
 * Posts an Android status-bar notification for the Unity player's current activity. Tapping the
 * notification reopens that activity's class. showNotification gets the notification manager,
 * wraps a launch intent in a PendingIntent, has generateNotification build the notification, and
 * posts it under id 0.
 */
package jp.cyriria.unity.plugin.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.unity.plugin.R;

public class NotificationMaker {
	/**
	 * Each call reuses notification id 0, so a new notification replaces the one already shown
	 * instead of stacking.
	 */
	public static void showNotification(String tickerTitle, String contentTitle, String contentText) {
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, activity.getClass());
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
		// refresh its intent.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// PendingIntentを作成
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Notificationをひとつ作成
		Notification notification = generateNotification(context, contentIntent,
				tickerTitle, contentTitle, contentText);
		// Notificationを通知
		manager.notify(0, notification);
	}
	
	private static Notification generateNotification(Context context, PendingIntent contentIntent,
			String tickerTitle, String contentTitle, String contentText) {
		// The timestamp is the build time. The vibration pattern waits 200 ms, then vibrates for
		// 200 ms. Auto-cancel removes the notification once it is tapped.
		Notification notification = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher) //アイコン
		.setTicker(tickerTitle) //アイコン右のテキスト
		.setWhen(System.currentTimeMillis()) //通知時間
		.setContentTitle(contentTitle) //通知メッセージのタイトル
		.setContentText(contentText) //通知メッセージの詳細
		.setContentIntent(contentIntent) //PendingIntent
		.setAutoCancel(true) // 自動消去
		.setVibrate(new long[]{200,200}) //端末を振動させる
		.build();
		return notification;
	}
}
