/*
 * Finds the UnityPlayer view inside the window by a depth-first search from the decor view. It
 * then slides that view sideways by giving it a left margin, and resignSlide puts the margin back
 * to zero. Both slide methods cast the layout params to FrameLayout.LayoutParams, so the player's
 * parent must be a FrameLayout.
 */
package jp.cyriria.unity.plugin;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class UnityView {
	WebIntegrate integrate;
	ViewGroup view;

	public void initialize(WebIntegrate integrate, Activity activity) {
		this.integrate = integrate;
		
		ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
		// If no UnityPlayer is found, view stays null, getView returns null and the slide methods
		// throw.
		this.view = findUnityView(decorView, 0);
	}

	public ViewGroup getView() {
		return this.view;
	}
	
	public void slideToRight(int scrollX) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.view.getLayoutParams();
		params.setMargins(scrollX, 0, 0, 0);
		// Gravity 0 makes the margin count from the left edge: scrollX 300 shifts the player 300
		// pixels right.
		params.gravity = 0;
		this.view.setLayoutParams(params);
	}
	
    /**
     * Children are searched in index order and the first match wins; depth is only used in the log
     * line.
     */
    protected ViewGroup findUnityView(View v, int depth) {
    	Log.d("Unity", "view:" + depth + ":" + v);
    	depth++;
    	ViewGroup find = null;
    	if(v instanceof UnityPlayer) {
    		find = (ViewGroup) v;
    	} else {
    		// Leaf views are not ViewGroups, so this cast throws and the catch below makes them
    		// return null.
    		try {
    			ViewGroup g = (ViewGroup) v;
    			if(g != null) {
    				for(int i = 0; i < g.getChildCount(); i++) {
    					find = findUnityView(g.getChildAt(i), depth);
    					if(find != null) {
    						break;
    					}
    				}
    			}
    		} catch(ClassCastException e) {
    			// leaf view without children
    		}
    	}
        return find;
    }
	
	public void resignSlide() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.view.getLayoutParams();
		// Only the margins are reset; the gravity of 0 set by slideToRight stays.
		params.setMargins(0, 0, 0, 0);
		this.view.setLayoutParams(params);
	}
}
