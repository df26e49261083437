/*
 * Test helpers that add photos to Robolectric's media store and read back the file path the store
 * gives them, so tests can reach one photo both by content Uri and by path. photo inserts the row
 * first, writes the JPEG through the resolver, then optionally adds EXIF, and finally sets the
 * file's modified time.
 */
package com.telvevel.timephotovideo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes photos the way the device's media store holds them, for the tests.
 */
public final class TestMedia {
    /**
     * Only static helpers; no instances.
     */
    private TestMedia() {
    }

    /**
     * A solid-colour JPEG in the media store under relativePath (such as "DCIM/Camera/"), with
     * an EXIF DateTimeOriginal when exifDate is given; returns the file's path.
     */
    public static String photo(String relativePath, String name, long dateTaken, int width, int height, int color,
                               String exifDate) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        // insert returns the new row's Uri. The file path is not built here but read back from the
        // row by dataOf.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // The bitmap is written as a JPEG at quality 100 through the row's own output stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        String path = dataOf(uri);
        // EXIF is written only after the JPEG stream has closed, since saveAttributes rewrites the
        // file at that path.
        if (exifDate != null) {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
            exif.saveAttributes();
        }
        // Set last, because the earlier writes would move the modified time; dateTaken is in
        // milliseconds, as setLastModified expects.
        new File(path).setLastModified(dateTaken);
        return path;
    }

    /**
     * Reads the DATA column of the first row for the Uri. This assumes the row exists, since
     * moveToFirst's result is not checked.
     */
    public static String dataOf(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
