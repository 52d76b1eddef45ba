package jp.ralrerel.card;

import android.graphics.Bitmap;

/**
 * A loaded picture as ImageLoader returns it: decode() makes it an image the renderer can draw,
 * toSprite() gives that image.
 */
class ImageHolder {
	static class Info {
		/** The bitmap came from the "-i2x" resource, at twice the design size. */
		boolean highRes;
	}

	final Info info = new Info();
	private Bitmap bitmap;
	private SpriteImage image;

	void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.image = null;
	}

	/** Fails when the resource gave no bitmap, so the callers' load loops stop there. */
	void decode() {
		if (bitmap == null) {
			throw new IllegalStateException("image not loaded");
		}
		image = new SpriteImage(bitmap, info.highRes ? 2 : 1);
	}

	/** The image built by decode(). */
	SpriteImage toSprite() {
		return image;
	}
}
