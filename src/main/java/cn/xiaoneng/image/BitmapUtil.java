package cn.xiaoneng.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.xiaoneng.uiutils.XNUIUtils;

public class BitmapUtil {

	/** Power of two that brings both sides within reqWidth x reqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int size = 1;
		while (options.outWidth / size > reqWidth || options.outHeight / size > reqHeight) {
			size *= 2;
		}
		return size;
	}

	/** The source file is not needed: the JPEG is written under name like any other. */
	public static String saveImg(File source, Bitmap bitmap, String name) {
		return saveImg(bitmap, name);
	}

	public static String saveImg(Bitmap bitmap, String name) {
		return writeJpeg(bitmap, "xn_pic_dir", name);
	}

	/**
	 * A JPEG copy of the image at path, its longest side at most maxSide, in the thumbnail folder.
	 * Throws when path holds no image, so that a caller's failure path runs.
	 */
	public static String getImageThumbnail(String path, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = calculateInSampleSize(opts, maxSide, maxSide);
		opts.inJustDecodeBounds = false;
		Bitmap thumb = BitmapFactory.decodeFile(path, opts);
		if (thumb == null) {
			throw new IllegalArgumentException("no image at " + path);
		}
		String thumbPath = writeJpeg(thumb, "xn_pic_thumb_dir",
				"thumb_" + new File(path).getName().replaceFirst("\\.[^.]*$", "") + ".jpg");
		thumb.recycle();
		return thumbPath;
	}

	public static void copyFile(File target, InputStream in) throws IOException {
		File dir = target.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/** Writes bitmap as a JPEG into the configured folder dirKey; its path, or null on failure. */
	private static String writeJpeg(Bitmap bitmap, String dirKey, String name) {
		try {
			File dir = new File(XNUIUtils.getXNSDKconfigsFromSP().get(dirKey));
			dir.mkdirs();
			File file = new File(dir, name.indexOf('.') < 0 ? name + ".jpg" : name);
			OutputStream out = new FileOutputStream(file);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return written ? file.getAbsolutePath() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
