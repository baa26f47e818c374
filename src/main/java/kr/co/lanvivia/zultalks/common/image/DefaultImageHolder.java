package kr.co.lanvivia.zultalks.common.image;

import android.graphics.Bitmap;

/**
 * Holds the placeholder image that message rows use.
 */
public enum DefaultImageHolder {
	INSTANCE;

	private Bitmap image;

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
