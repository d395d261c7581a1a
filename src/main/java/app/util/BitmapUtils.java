/*
 * Static photo helpers: readRotation gives the EXIF turn in degrees, rotateBitmap applies it, and
 * saveBitmap writes the result as full-quality JPEG, so the three chain to store a photo upright.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

  /**
   * The photo's rotation in degrees, from its EXIF orientation.
   */
  public static int readRotation(String path) {
    try {
      int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      // Only the three plain rotations map to degrees; normal and flipped orientations, or an
      // unreadable file, give 0.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return 0;
  }

  public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
    if (degree == 0 || bitmap == null) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(degree);
    // The result takes the rotated bounds: a 4000x3000 bitmap turned 90 degrees comes back
    // 3000x4000.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  public static void saveBitmap(Bitmap bitmap, String path) {
    try (FileOutputStream out = FileUtil.openForWrite(new File(path))) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
