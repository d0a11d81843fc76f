/*
 * Shrinks an image file before use and returns the path to send. GIF paths and files of at most
 * 102400 bytes are returned unchanged. Other images are decoded with a sample size computed for a
 * 1080 by 900 bound, then saved under a timestamp-based name. Any failure, including an
 * out-of-memory error or a null save result, returns the original path.
 */
package cn.xiaoneng.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageCompress {

	/**
	 * 压缩图片文件
	 * 
	 * @param imgStoragePath
	 *            图片路径
	 * @return 压缩后的图片路径，失败时返回原路径
	 */
	public static String compressImageFile(String imgStoragePath) {
		String mImgStoragePath = imgStoragePath;

		Bitmap bitmap = null;
		try {
			if (mImgStoragePath.endsWith("gif")) {
				return mImgStoragePath;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only decode fills opts with the image dimensions without allocating pixels.
			opts.inJustDecodeBounds = true;

			File file = new File(mImgStoragePath);
			// 小于100K不用处理
			if (file.length() <= 102400) {
				return mImgStoragePath;
			}

			BitmapFactory.decodeFile(mImgStoragePath, opts);
			if (bitmap == null) {
				opts.inJustDecodeBounds = false;
				int picWidth = 1080;
				int picHeight = 920 - 20;
				opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, picWidth,
						picHeight);
				// An out-of-range factor falls back to 1, which decodes at full size.
				if (opts.inSampleSize <= 0 || opts.inSampleSize >= 40) {
					// 压缩比例值有问题
					opts.inSampleSize = 1;
				}
				try {
					bitmap = BitmapFactory.decodeFile(mImgStoragePath, opts);
				} catch (OutOfMemoryError e) {
					return mImgStoragePath;
				}
			}

			String name = System.currentTimeMillis() + "as";
			mImgStoragePath = BitmapUtil.saveImg(file, bitmap, name);
			if (mImgStoragePath == null) {
				return imgStoragePath;
			}

		} catch (Exception e) {
			return imgStoragePath;

		} finally {
			// 释放资源
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		return mImgStoragePath;

	}

}
