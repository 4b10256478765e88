/*
 * Extends the Unity player activity to play a bundled opening sound one second after creation,
 * send hardware back-key presses to a static listener, and deliver a file-chooser result to a
 * pending WebView upload callback. mUploadMessage must be set before the chooser is launched so
 * onActivityResult has a callback to complete.
 */
package jp.cyriria.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import java.io.IOException;

public class CustomActivity extends MyUnityPlayerActivity implements MediaPlayer.OnCompletionListener {

	public static Activity instance;
	public static OnClickBackKeyListener onClickBackKeyListener;
	IntentFilter gcmFilter;
	
    public ValueCallback<Uri> mUploadMessage;

    public static final int FILECHOOSER_RESULTCODE = 1;
    private MediaPlayer mediaPlayer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Java", "onCreate called with currentActivity = " + this);
        // Each onCreate overwrites this static reference.
        instance = this;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
                // Playback runs on a background thread after a one-second pause, so onCreate does
                // not wait for the asset to be prepared; an interrupted sleep is ignored.
                try { Thread.sleep(1000); } catch (Exception e) {}
				try {
		            AssetFileDescriptor afd;
		            afd = getAssets().openFd("res/opening.mp3");
		            mediaPlayer.setDataSource(afd.getFileDescriptor(),
		                                      afd.getStartOffset(), afd.getLength());
		            afd.close();
					
		            // ストリームを準備して再生
		            mediaPlayer.prepare();
		            mediaPlayer.start();			
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
    }

    public void onCompletion(MediaPlayer mp) {
        Log.d("Unity", "onCompletion");
        // The player is released after a single playback and is not recreated here.
        mediaPlayer.release();
    } 
        
    public boolean dispatchKeyEvent(KeyEvent e){
		if(e.getAction() == KeyEvent.ACTION_DOWN){
	        switch(e.getKeyCode()) {
	        	case KeyEvent.KEYCODE_BACK: {
		    		Log.d("Unity", "ClickBackKey");
	        		if (onClickBackKeyListener != null) {
		        		Log.d("Unity", "ClickBackKey3");
	        			onClickBackKeyListener.OnClickBackKey();
	        		}
	        		// The back-key down event is always consumed, even with no listener set, so it
	        		// never reaches the superclass handling.
	        		return true;
	        	}
	        }
		}
        return super.dispatchKeyEvent(e);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("Java", "onActivityResult called with currentActivity = " + this);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancelled chooser or missing intent still answers the callback with null; clearing
            // the field keeps it from being answered twice.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
}
