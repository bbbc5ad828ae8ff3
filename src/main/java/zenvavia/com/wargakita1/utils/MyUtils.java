/*
 * Turns image uris into bitmaps and file paths. GetCorrectlyOrientedImage opens the uri three
 * times through open: once for the bounds, once to decode at a power-of-two sample size and once
 * to read the EXIF orientation, because each decode consumes its stream. getPath maps file,
 * storage-document, media-document and content uris to a path, querying the DATA column through
 * getDataColumn where a provider holds it.
 */
package zenvavia.com.wargakita1.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MyUtils {
    private static final int MAX_IMAGE_SIDE = 1280;

    // Decodes the image behind uri ("URI": through the content resolver; otherwise uri's path is a
    // file), scaled down to at most MAX_IMAGE_SIDE and turned upright by its EXIF orientation.
    public static Bitmap GetCorrectlyOrientedImage(Context ctx, Uri uri, String mode) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = open(ctx, uri, mode);
        BitmapFactory.decodeStream(is, null, bounds);
        is.close();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles until the longer side fits: 4000x3000 gives 2000 (still over), then 1000, so the
        // sample is 4 and the bitmap about 1000x750. Unreadable bounds leave -1 sizes and the
        // sample at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_IMAGE_SIDE) {
            opts.inSampleSize *= 2;
        }
        is = open(ctx, uri, mode);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        // Null when the stream holds no decodable image.
        if (bmp == null) return null;

        int rotate = 0;
        // ExifInterface reads from a stream only from API 24 on; older systems keep the image as
        // decoded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            is = open(ctx, uri, mode);
            int orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            is.close();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
        }
        if (rotate == 0) return bmp;
        Matrix m = new Matrix();
        m.postRotate(rotate);
        // A 90 or 270 degree turn swaps width and height; filtering smooths the rotated pixels.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    private static InputStream open(Context ctx, Uri uri, String mode) throws FileNotFoundException {
        if ("URI".equals(mode)) {
            InputStream is = ctx.getContentResolver().openInputStream(uri);
            // openInputStream can return null; throwing here keeps the decode calls from getting a
            // null stream.
            if (is == null) throw new FileNotFoundException(uri.toString());
            return is;
        }
        return new FileInputStream(uri.getPath());
    }

    // The file system path behind a file:, media or document uri, or null when it has none.
    public static String getPath(Context ctx, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(ctx, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // A document id such as "primary:DCIM/a.jpg" gives the external storage directory
                // plus "/DCIM/a.jpg"; other volumes give null.
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // For "image:42" the Images table is queried with _id 42; any type other than
                // image or video is looked up as audio.
                Uri content = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return getDataColumn(ctx, content, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return getDataColumn(ctx, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context ctx, Uri uri, String selection, String[] args) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // Any failure, such as a provider without a DATA column, yields null, and the finally
            // block closes the cursor on every path.
            return null;
        } finally {
            if (c != null) c.close();
        }
        return null;
    }
}
