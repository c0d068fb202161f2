package com.galmerio.kfs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * Returns the bitmap turned upright per its EXIF orientation. The original comes back
	 * unchanged on a null or empty path, a null bitmap, NORMAL orientation, an unreadable EXIF or
	 * an out-of-memory failure.
	 */
	public static Bitmap rotateImage(String path, Bitmap original) {

		if (path == null || path.isEmpty() || original == null) {
			return original;
		}

		ExifInterface ei;
		int orientation;

		try {
			ei = new ExifInterface(path);
			// A missing orientation tag reads as NORMAL, so untagged images skip all matrix work.
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_NORMAL) {
				return original;
			}

			Matrix matrix = new Matrix();
			// Other orientations, such as the flips, match no case and leave the matrix as
			// identity, so the bitmap is only copied.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			}

			try {
				// Filtering is off, so a right-angle rotation copies pixels exactly. On 90 and 270
				// the width and height swap in the result.
				original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} catch (IOException ix) {
			Log.e("rotate image", ix.getMessage());
			ix.printStackTrace();
		}

		return original;
	}

	/**
	 * Work flow to decode sampled bitmap
	 * 1. Step 1: Decode dimension of bitmap from image
	 * 2. Step 2: Calculate sample size based on decoded dimension result
	 * 3. Decode bitmap based on new sampled size
	 * 4. Finally, return decoded bitmap based on sample size
	 *
	 * @param path path of image
	 * @param reqSize requested size of the larger image dimension
	 * @return decoded Bitmap, null otherwise
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqSize) {
		Bitmap bitmap = null;
		File img = new File(path);
		if (img.exists()) {
			try {
				/*
				 * Step: 1
				 * Decode dimension using BitmapFactory.decodeStream()
				 * Once decoding has been done, close FileInputStream
				 */
				BitmapFactory.Options dimensionOpts = new BitmapFactory.Options();
				dimensionOpts.inJustDecodeBounds = true; // to decode image dimension only, use this option
				FileInputStream boundsImage = null;
				try {
					boundsImage = new FileInputStream(img);
					BitmapFactory.decodeStream(boundsImage, null, dimensionOpts);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					close(boundsImage); // Once, process has done, close FileInputStream
				}

				/*
				 * Step: 2
				 * Calculate sample size relative to request size
				 */
				int sampleSize = (int) Math.pow(2, (int) Math.round(
						Math.log((double) reqSize / (double) Math.max(dimensionOpts.outHeight, dimensionOpts.outWidth)) /
								Math.log(0.5)
				));

				/*
				 * Step: 3
				 * Decode picture by applied sample size (Compression)
				 * Once decoding process has done, finally close file
				 */
				BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
				// The bounds-only pass must run first, because it fills outWidth and outHeight
				// without allocating pixels.
				decodeOpts.inSampleSize = sampleSize;
				FileInputStream inputImage = null;
				try {
					inputImage = new FileInputStream(img);
					bitmap = BitmapFactory.decodeStream(inputImage, null, decodeOpts);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					close(inputImage); // FileInputStream closes once the process has done
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	// Closes a stream that may never have opened; a failed close is only printed.
	private static void close(FileInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap decodeBase64(String input) {
        // Flag 0 is Base64.DEFAULT.
        byte[] decodedBuyte = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBuyte, 0, decodedBuyte.length);
    }

}
