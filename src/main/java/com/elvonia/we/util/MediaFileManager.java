/*
 * Stores and finds per-user media files under a "we/<weid>" folder, preferring external storage
 * and falling back to the app's internal files directory. Each public method first runs isInside
 * against both bases and returns null or does nothing unless the relative path stays inside that
 * user folder in both. Writers use the external folder when it exists or can be created, otherwise
 * the internal one. Readers and delete look in external storage first, then internal.
 */
package com.elvonia.we.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaFileManager {
	/**
	 * Canonicalises the base/we root, the base/we/weid folder and the target, so ".." segments and
	 * symlinks are resolved before the prefix checks. The user folder must lie under the root, and
	 * the file strictly beneath the user folder. With weid "u1", "pics/a.jpg" passes,
	 * "../u2/a.jpg" fails, and an empty filePath resolves to the folder itself and fails. Any
	 * IOException counts as outside.
	 */
	private static boolean isInside(File base, String weid, String filePath) {
		try {
			File root = new File(base, "we");
			File dir = new File(base, "we/" + weid);
			String rootPath = root.getCanonicalPath() + File.separator;
			String dirPath = dir.getCanonicalPath();
			String path = new File(dir.getPath() + "/" + filePath).getCanonicalPath();
			return dirPath.startsWith(rootPath) && path.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null when the path check fails. FileNotFoundException from opening the output stream
	 * is not caught and reaches the caller.
	 */
	public static String writeBitmap(Context context, String weid, String filePath, Bitmap bitmap) throws FileNotFoundException {
		if (!isInside(Environment.getExternalStorageDirectory(), weid, filePath)
				|| !isInside(context.getFilesDir(), weid, filePath)) {
			return null;
		}
		File root = new File(Environment.getExternalStorageDirectory(), "/we/" + weid);
		File file = null;
		// Takes the external user folder if it already exists or mkdirs creates it. Otherwise it
		// builds the path in internal storage and creates the file's parent directories there. The
		// same choice is made in makeSoundFile and writeMediaFile.
		if (root.exists() || root.mkdirs()) {
			file = new File(root.getPath() + "/" + filePath);
		} else {
			file = new File(context.getFilesDir().getPath() + "/we/" + weid + "/" + filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		// Saves as JPEG at quality 70. A path is returned only when compress reports success and
		// the stream closes.
		try {
			file = (file != null && fileOutputStream != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream)) ? file : null;
		} finally {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				file = null;
			}
		}
		return file != null ? file.getPath() : null;
	}

	/**
	 * Returns null when the path check fails, when the file is in neither location, or when
	 * BitmapFactory cannot decode it. If both copies exist, the external one wins.
	 */
	public static Bitmap readBitmap(Context context, String weid, String picpath) {
		Bitmap bm = null;
		if (!isInside(Environment.getExternalStorageDirectory(), weid, picpath)
				|| !isInside(context.getFilesDir(), weid, picpath)) {
			return null;
		}
		File file = new File(Environment.getExternalStorageDirectory(), "/we/" + weid + "/" + picpath);
		if (file.exists()) {
			bm = BitmapFactory.decodeFile(file.getPath());
		} else {
			file = new File(context.getFilesDir().getPath() + "/we/" + weid + "/" + picpath);
			if (file.exists()) {
				bm = BitmapFactory.decodeFile(file.getPath());
			}
		}
		return bm;
	}

	/**
	 * Only creates directories and returns a File for the caller to write into. The file itself is
	 * not created here.
	 */
	public static File makeSoundFile(Context context, String weid, String filePath) {
		if (!isInside(Environment.getExternalStorageDirectory(), weid, filePath)
				|| !isInside(context.getFilesDir(), weid, filePath)) {
			return null;
		}
		File root = new File(Environment.getExternalStorageDirectory(), "/we/" + weid);
		File file = null;
		if (root.exists() || root.mkdirs()) {
			file = new File(root.getPath() + "/" + filePath);
		} else {
			file = new File(context.getFilesDir().getPath() + "/we/" + weid + "/" + filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}
		return file;
	}

	/**
	 * Returns the external copy if present, else the internal one, else null.
	 */
	public static File readMediaFile(Context context, String weid, String filePath) {
		if (!isInside(Environment.getExternalStorageDirectory(), weid, filePath)
				|| !isInside(context.getFilesDir(), weid, filePath)) {
			return null;
		}
		File file = new File(Environment.getExternalStorageDirectory(), "/we/" + weid + "/" + filePath);
		if (!file.exists()) {
			file = new File(context.getFilesDir().getPath() + "/we/" + weid + "/" + filePath);
			if (!file.exists()) {
				file = null;
			}
		}
		return file;
	}

	public static void writeMediaFile(Context context, String weid, String filePath, byte[] data) {
		if (!isInside(Environment.getExternalStorageDirectory(), weid, filePath)
				|| !isInside(context.getFilesDir(), weid, filePath)) {
			return;
		}
		File root = new File(Environment.getExternalStorageDirectory(), "/we/" + weid);
		File file = null;
		if (root.exists() || root.mkdirs()) {
			file = new File(root.getPath() + "/" + filePath);
		} else {
			file = new File(context.getFilesDir().getPath() + "/we/" + weid + "/" + filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}
		// Errors while opening or writing are swallowed, so the caller gets no sign that the data
		// was not stored.
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			fileOutputStream.write(data);
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}

	/**
	 * Removes only the first copy found. An external file shadows an internal one, which is left
	 * in place.
	 */
	public static void delete(Context context, String weid, String filePath) {
		if (!isInside(Environment.getExternalStorageDirectory(), weid, filePath)
				|| !isInside(context.getFilesDir(), weid, filePath)) {
			return;
		}
		File file = new File(Environment.getExternalStorageDirectory(), "/we/" + weid + "/" + filePath);
		if (file.exists()) {
			file.delete();
		} else {
			file = new File(context.getFilesDir().getPath() + "/we/" + weid + "/" + filePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}
}
