package jp.ralrerel.card;

import android.graphics.Bitmap;

/**
 * An image the program draws and draws into. A high-res ("-i2x") image holds twice the pixels
 * of its size on the 240-px-wide design, so its width and height are given in design pixels.
 */
class SpriteImage {
	final Bitmap bitmap;
	/** Bitmap pixels per design pixel: 2 for a high-res image, else 1. */
	final int scale;

	SpriteImage(Bitmap bitmap, int scale) {
		this.bitmap = bitmap;
		this.scale = scale;
	}

	/** An opaque black image. */
	static SpriteImage create(int width, int height) {
		return create(width, height, false);
	}

	/** With alpha, the image starts fully transparent; without, opaque black. */
	static SpriteImage create(int width, int height, boolean alpha) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (!alpha) {
			bitmap.eraseColor(0xFF000000);
		}
		return new SpriteImage(bitmap, 1);
	}

	int getWidth() {
		return bitmap.getWidth() / scale;
	}

	int getHeight() {
		return bitmap.getHeight() / scale;
	}

	/** Frees the pixels; the image cannot be drawn afterwards. */
	void recycle() {
		bitmap.recycle();
	}
}
