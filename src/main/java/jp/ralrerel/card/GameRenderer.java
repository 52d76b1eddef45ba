package jp.ralrerel.card;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

/**
 * The program's Graphics. It draws into a SpriteImage in design coordinates (the 240-px-wide
 * screen). The screen renderer draws into its back buffer, placed by setViewport, and shows that
 * buffer on the surface when a frame ends or the lock is released.
 */
class GameRenderer {
	private final SpriteImage target;
	private final SurfaceHolder holder;
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int fontSize;
	private volatile boolean inFrame;
	private volatile Thread lockOwner;

	/** Draws into the image, one image pixel per design pixel. */
	GameRenderer(SpriteImage target) {
		this(target, null, null);
	}

	/** The screen: draws into backBuffer and shows it on the holder's surface; host is not needed for that. */
	GameRenderer(SpriteImage backBuffer, SurfaceHolder holder, Card host) {
		this.target = backBuffer;
		this.holder = holder;
		this.canvas = new Canvas(backBuffer.bitmap);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		textPaint.setTypeface(Typeface.DEFAULT);
		setColor(0xFF000000);
		setFontSize(12);
	}

	/**
	 * Places the design screen on the back buffer: design point (dx, dy) goes to pixel
	 * (x + (dx + offsetX) * scale, y + (dy + offsetY) * scale).
	 */
	void setViewport(int x, int y, int offsetX, int offsetY, float scale) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(offsetX, offsetY);
		matrix.postScale(scale, scale);
		matrix.postTranslate(x, y);
		canvas.restoreToCount(1);
		canvas.setMatrix(matrix);
	}

	void beginFrame() {
		inFrame = true;
	}

	/** Ends the frame and shows the back buffer. */
	void endFrame() {
		inFrame = false;
		show();
	}

	boolean isInFrame() {
		return inFrame;
	}

	boolean hasSurface() {
		return holder != null && holder.getSurface() != null && holder.getSurface().isValid();
	}

	/** The calling thread takes the lock that the game thread and the touch thread share. */
	void lock() {
		lockOwner = Thread.currentThread();
	}

	/** Frees the lock and shows the back buffer. */
	void unlock() {
		lockOwner = null;
		show();
	}

	/** True while another thread than the caller holds the lock. */
	boolean isLocked() {
		Thread owner = lockOwner;
		return owner != null && owner != Thread.currentThread();
	}

	/** Shows the back buffer again, as when the surface comes back. */
	void resume() {
		show();
	}

	/**
	 * Called with 1 on a screen change, 12 before a prompt or dialog and 3 after one: each
	 * drops the clip and shows the whole back buffer again.
	 */
	void resetState(int mode) {
		clearClip();
		show();
	}

	/** Copies the back buffer to the surface; a surface that gives no canvas skips the frame. */
	private synchronized void show() {
		if (holder == null) {
			return;
		}
		Canvas screen = holder.lockCanvas();
		if (screen == null) {
			return;
		}
		try {
			Rect all = new Rect(0, 0, target.bitmap.getWidth(), target.bitmap.getHeight());
			screen.drawBitmap(target.bitmap, all, all, null);
		} finally {
			holder.unlockCanvasAndPost(screen);
		}
	}

	void drawImage(SpriteImage image, int x, int y) {
		drawRegion(image, x, y, 0, 0, image.getWidth(), image.getHeight());
	}

	/** Draws the w x h part of image at (sx, sy) with its corner at (x, y). */
	void drawRegion(SpriteImage image, int x, int y, int sx, int sy, int w, int h) {
		drawRegion(image, x, y, sx, sy, w, h, 100);
	}

	/** As drawRegion, drawn at percent / 100 of its size. */
	void drawRegion(SpriteImage image, int x, int y, int sx, int sy, int w, int h, int percent) {
		int s = image.scale;
		Rect src = new Rect(sx * s, sy * s, (sx + w) * s, (sy + h) * s);
		RectF dst = new RectF(x, y, x + w * percent / 100f, y + h * percent / 100f);
		canvas.drawBitmap(image.bitmap, src, dst, imagePaint);
	}

	/** A value with alpha 0 is a plain 0xRRGGBB and is drawn opaque. */
	void setColor(int color) {
		if ((color & 0xFF000000) == 0) {
			color |= 0xFF000000;
		}
		paint.setColor(color);
		textPaint.setColor(color);
	}

	void fillRect(int x, int y, int w, int h) {
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/** A one-pixel outline covering x to x + w and y to y + h. */
	void drawRect(int x, int y, int w, int h) {
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	/** A one-pixel line; both end points are drawn. */
	void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
	}

	/** Draws s with its baseline at y. */
	void drawString(String s, int x, int y) {
		canvas.drawText(s, x, y, textPaint);
	}

	void setFontSize(int size) {
		fontSize = size;
		textPaint.setTextSize(size);
	}

	int getFontSize() {
		return fontSize;
	}

	/** How far the current font reaches below the baseline. */
	int getDescent() {
		return (int) Math.ceil(textPaint.descent());
	}

	int stringWidth(String s) {
		return (int) Math.ceil(textPaint.measureText(s));
	}

	/** Limits drawing to the rectangle until clearClip or the next setClip. */
	void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(1);
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	void clearClip() {
		canvas.restoreToCount(1);
	}
}
