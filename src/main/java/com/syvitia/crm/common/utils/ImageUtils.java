package com.syvitia.crm.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Shrinks a picture for upload.
 */
public class ImageUtils {

	/**
	 * Decodes the file at path with the given sample size and encodes it as JPEG, starting at the
	 * given quality and lowering it by 10 while the result is over maxSizeKb kilobytes (and the
	 * quality over 10).
	 */
	public static InputStream compressImage(String path, int maxSizeKb, int inSampleSize, int quality) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes at half width and height, a quarter of the pixels.
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new FileNotFoundException("not a picture: " + path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// From quality 90 it tries 80, 70 … down to 10; the last result is returned even if still
		// over the limit.
		while (out.size() > maxSizeKb * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// The JPEG bytes are already in out, so the bitmap can be freed.
		bitmap.recycle();
		return new ByteArrayInputStream(out.toByteArray());
	}
}
