/*
 * Turns an asset file name into an ImageHolder. It prefers the id of the -i2x variant, decodes
 * GIFs from their raw bytes so that the palette's transparent color can be cleared by hand, and
 * otherwise decodes the resource through BitmapFactory. The static fromResource carries the
 * high-res flag from loadImage into decodeGif.
 */
package jp.ralrerel.card;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

class ImageLoader {
	public static boolean fromResource;

	/**
	 * Returns a mutable ARGB_8888 copy in which each pixel exactly equal to color, alpha included,
	 * becomes 0, which is fully transparent.
	 */
	private static Bitmap makeTransparent(Bitmap src, int color) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap dst = src.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
		dst.setHasAlpha(true);
		int[] dat = new int[w * h];
		src.getPixels(dat, 0, w, 0, 0, w, h);
		for ( int i = 0; i < w * h; i++ )
			if ( ( dat[i] ) == ( color ) )
				dat[i] = 0;
		dst.setPixels(dat, 0, w, 0, 0, w, h);
		return dst;
	}

	public static ImageHolder loadImage(String resourceName) {
		ImageHolder image = new ImageHolder();
		String highResName = resourceName.replaceAll( "\\.", "-i2x\\." );
		// 例外処理
		final boolean specialCase = highResName.equals( "Title-i2x.gif" );
		// 解像度に合わせて若干実装が異なっている
		boolean fromResource;
		int resourceID = DrawableIds.findDrawable( highResName );
		if ( resourceID != -1 ) {
			fromResource = true;
		}
		else {
			resourceID = DrawableIds.findDrawable( resourceName );
			fromResource = false;
		}

		if ( ( resourceName.indexOf( ".gif" ) >= 0 ) && !specialCase ) {
			try {
				// openResource opens the high-res bytes itself when the high-res id exists.
				InputStream is = FileCache.openResource( resourceName );
				// Reads into a 512 KiB buffer until it is full or the stream ends. Any exception falls
				// through to decodeResource below.
				byte[] buf = new byte[0x80000];
				int off = 0, n;
				while ( off < buf.length && ( n = is.read( buf, off, buf.length - off ) ) > 0 ) off += n;
				is.close();
				// This must be set before decodeGif, which copies it into highRes. The local
				// variable of the same name shadows the static one inside this method.
				ImageLoader.fromResource = fromResource;
				return decodeGif( buf );
			}
			catch ( Exception e ) {
			}
		}

		image.setBitmap( BitmapFactory.decodeResource( AppHolder.appContext.getResources(), resourceID ) );
		image.info.highRes = fromResource;
		return image;
	}

	public static ImageHolder decodeGif(byte[] data) {
		ImageHolder image = new ImageHolder();
		int[] uByte = new int[data.length];
		for ( int i = 0; i < data.length; i++ ) {
			uByte[i] = data[i];
			if ( uByte[i] < 0 ) uByte[i] += 256;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
		int lSize = 2;
		// The low three bits of byte 10 (the packed field of the GIF logical screen descriptor)
		// give N, and the global color table holds 2^(N+1) entries. For example, N = 7 gives 256.
		for ( int i = 0; i < ( uByte[10] & 0x7 ); i++ ) {
			lSize *= 2;
		}
		// Skips the 13-byte header and screen descriptor plus 3 bytes per table entry. A Graphic
		// Control Extension with its transparency flag set must start exactly there, or no
		// transparency is applied.
		int p = 13 + lSize * 3;
		if ( ( uByte[p] == 0x21 ) && ( uByte[p + 1] == 0xF9 ) && ( ( uByte[p + 3] & 0x1 ) != 0 ) ) {
			p += 6;
			// The byte at p+6 is the transparent color index, and p is moved to that index's RGB
			// triple in the global table.
			p = 13 + uByte[p] * 3;
			int argb = 0;
			argb |= uByte[p + 0] << 16;
			argb |= uByte[p + 1] << 8;
			argb |= uByte[p + 2] << 0;
			// A pure white or black entry is rewritten in the table as bytes 01 FE 02 and the
			// image is decoded again. 130562 is 0x01FE02, so makeTransparent then matches that
			// replacement color.
			if ( ( argb == 0x00FFFFFF ) || ( argb == 0x00000000 ) ) {
				data[p + 0] = 0x01;
				data[p + 1] = (byte)0xFE;
				data[p + 2] = 0x02;
				bitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
				argb = 130562;
			}
			// 透過処理で対応
			bitmap = makeTransparent( bitmap, 0xFF000000 | argb );
		}

		image.setBitmap( bitmap );
		image.info.highRes = ImageLoader.fromResource;
		return image;
	}

	public static ResourceId createResourceId(String imageFileName) {
		int resourceID = DrawableIds.findDrawable( imageFileName );
		ResourceId image = new ResourceId();
		image.setResourceId( resourceID );
		return image;
	}
}
