/*
 * Keeps app data in private files named after a base name plus ".dat", accessed as whole byte
 * images. createFile makes a zero-filled file when none exists, and readStream returns the
 * contents after a skipped prefix as a DataInputStream. Writing takes two steps sharing static
 * state: beginWrite records the file name and header length and returns an in-memory stream, then
 * flushBuffer splices those bytes into the file after the kept header. openResource opens a
 * drawable as a raw stream, preferring an "-i2x" variant.
 */
package jp.ralrerel.card;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileCache {

	private static ByteArrayOutputStream buffer;
	private static int headerLength;
	private static String fileName;
	
	/**
	 * Needs beginWrite first. A failure to read or write the file is thrown to the caller, and the
	 * file is replaced only once the whole new content is written, so a failed write leaves it as
	 * it was.
	 */
	public static void flushBuffer() throws IOException {
		// Only the first 1 MiB of the existing file is read, so any content past that is not
		// carried into the new file.
		byte[] rawData = new byte[1024 * 1024];
		byte[] array = buffer.toByteArray();
		int totalLength = headerLength + array.length;
		final String memName = fileName + ".dat";
		InputStream logIn = AppHolder.appContext.openFileInput(memName);
		// Get the actual file size.
		int currentLength = 0, n;
		while (currentLength < rawData.length && (n = logIn.read(rawData, currentLength, rawData.length - currentLength)) > 0) currentLength += n;
		logIn.close();
		OutputStream logOut = AppHolder.appContext.openFileOutput(memName + ".tmp", Context.MODE_PRIVATE);
		// The header bytes come from the old file; if the file is shorter than headerLength, the
		// rest is filled with zeros from the fresh buffer.
		if (headerLength > 0) logOut.write(rawData, 0, headerLength);
		logOut.write(array);
		// Any old content past the new data is kept, e.g. a 100-byte file with a 4-byte header and
		// 20 new bytes keeps bytes 24 to 99, so the file stays 100 bytes.
		if (totalLength < currentLength) {
			int src = totalLength;
			int dst = 0;
			while (src < currentLength) rawData[dst++] = rawData[src++];
			logOut.write(rawData, 0, currentLength - totalLength);
		}
		logOut.close();
		if (!AppHolder.appContext.getFileStreamPath(memName + ".tmp").renameTo(AppHolder.appContext.getFileStreamPath(memName))) {
			throw new IOException("cannot replace " + memName);
		}
	}
	
	public static void createFile(String fn, int fileSize) {
		final String memName = fn + ".dat";
		try {
			AppHolder.appContext.openFileInput(memName).close();
		} catch (FileNotFoundException e) {
			try {
				OutputStream logOut = AppHolder.appContext.openFileOutput(
						memName, Context.MODE_PRIVATE);
				byte[] data = new byte[fileSize];
				for (int i = 0; i < fileSize; i++) {
					data[i] = 0;
				}
				logOut.write(data, 0, fileSize);
				logOut.close();
			} catch (Exception ex) {
			}
		} catch (Exception e) { 
		}
	}
	
	public static DataInputStream readStream(String fn, int recordSize) {
		try {
			byte[] rawData = new byte[1024 * 1024];
			String memName = fn + ".dat";
			InputStream logIn = AppHolder.appContext.openFileInput(memName);
			// The returned stream always covers the full 1 MiB buffer, so reads past the file's
			// end give zeros, and any failure returns null.
			logIn.skip(recordSize);
			int off = 0, n;
			while (off < rawData.length && (n = logIn.read(rawData, off, rawData.length - off)) > 0) off += n;
			logIn.close();
			return new DataInputStream(new ByteArrayInputStream(rawData));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Replaces the shared state, so a later beginWrite before flushBuffer discards the earlier
	 * buffer.
	 */
	public static DataOutputStream beginWrite(String fileName, int headerLength) {
		FileCache.fileName = fileName;
		FileCache.headerLength = headerLength;
		buffer = new ByteArrayOutputStream();
		return new DataOutputStream(buffer);
	}

	public static InputStream openResource(String resourceName) {
		try {
			// Prefer the "-i2x" variant of the resource if present.
			int imageId = DrawableIds.findDrawable(resourceName.replaceAll("\\.", "-i2x\\."));
			if (imageId != -1) {
				ImageLoader.fromResource = true;
			}else {
				imageId = DrawableIds.findDrawable(resourceName);
				ImageLoader.fromResource = false;
			}
			// If neither name was found, opening id -1 fails and null is returned.
			return AppHolder.appContext.getResources().openRawResource(imageId);
		} catch (Exception e) {
		}
		return null;		
	}

}
