/*
 * One callback with no argument and no result for implementers to act on.
 */
package jp.cyriria.unity.plugin;

/**
 * CustomActivityで端末の戻るキーが押されたときに呼ばれる
 */
public interface OnClickBackKeyListener {
	void OnClickBackKey();
}
