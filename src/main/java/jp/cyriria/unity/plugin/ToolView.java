/*
 * Binds the child ImageButtons of a given view group to URLs, each click loading its URL through
 * integrate.loadURL. initialize computes a button size from the display width and hides the group.
 * setToolBar must run before the buttons do anything.
 */
package jp.cyriria.unity.plugin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class ToolView {
	private WebIntegrate integrate;
	ToolButton[] mButtons;
	private ViewGroup view;
	private int buttonWidth;
	private int buttonHeight;

	// ボタンを羅列した画像の元サイズ。
	private final int BUTTON_BASE_WIDTH = 144;
	/**
	 * The button image's source size; 144:114 is the width-to-height ratio kept when scaling.
	 */
	private final int BUTTON_BASE_HEIGHT = 114;

	public void initialize(WebIntegrate integrate, Activity activity, ViewGroup view) {
		this.integrate = integrate;
		this.view = view;
		int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Five buttons across the screen: for a 1080-pixel width, each is 216 wide.
		this.buttonWidth = displayWidth / 5;
		// Multiplying before dividing keeps integer precision: 216*114 = 24624, then /144 = 171
		// high.
		this.buttonHeight = buttonWidth * BUTTON_BASE_HEIGHT / BUTTON_BASE_WIDTH;
		hide();
	}
	
    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        this.view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.view.setVisibility(View.GONE);
    }

    public int getButtonWidth() {
    	return this.buttonWidth;
    }
    
    public int getButtonHeight() {
    	return this.buttonHeight;
    }

	public void setToolBar(String[] urls, String[] ids) {
        final int length = urls.length;
        mButtons = new ToolButton[length];
        for(int i = 0; i < length; i++) {
        	String url = urls[i];
            // Child i must be an ImageButton or the cast throws; past the last child getChildAt
            // returns null and ToolButton then attaches no listener.
            mButtons[i] = new ToolButton((ImageButton)this.view.getChildAt(i), url);
        }
    }
    
    /**
     * Holds one URL per button and ignores which view was clicked, so the click handler needs no
     * lookup.
     */
    private class ToolButton implements View.OnClickListener {
        private ImageButton mButton = null;
        private String mUrl = "";

        private ToolButton(ImageButton button, String urlString) {
            mButton = button;
            if (mButton != null) {
                mButton.setOnClickListener(this);
            }
            mUrl = urlString;
        }
        @Override
        public void onClick(View view) {
        	integrate.loadURL(mUrl);
        }
    }
}
