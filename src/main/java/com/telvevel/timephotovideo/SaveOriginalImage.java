/*
 * Background task that stamps a list of photo files and reports the saved paths to a listener on
 * the UI thread. For each path it decodes a mutable full-size bitmap, takes the date from
 * readDateTaken and draws the stamp onto it with GlTimestampFilter. It writes the JPEG at quality
 * 95 under a name from newFile, then writes the date into the new file's EXIF. A write failure
 * whose message mentions no space sets isDiskFull and stops the batch; other failures skip only
 * that photo. showResult is how both screens present the outcome.
 */
package com.telvevel.timephotovideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.grafika.TCExifInterface;
import com.android.grafika.TCExifInterfaceImpl;
import com.daasuu.mp4compose.filter.GlTimestampFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stamps photos at full size with the saved settings and each photo's own date taken, and saves
 * them as new JPEGs in the save folder that keep that date in their EXIF.
 */
public class SaveOriginalImage extends AsyncTask<Void, Void, List<String>> {
    /**
     * EXIF's date-time layout, used both to read the source date and to write it into the copy.
     */
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    public interface DelegateListener {
        void onFinish(List<String> result, boolean isDiskFull);
    }

    private final String saveDir;
    private final Context context;
    private final Date date;
    private final List<String> paths;
    private final DelegateListener listener;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean isDiskFull = false;

    /**
     * The String and int arguments have no use yet: every caller passes "" and 0.
     */
    public SaveOriginalImage(String saveDir, Context context, String unusedText, int unusedFlags, Date date,
                             List<String> paths, DelegateListener listener) {
        this.saveDir = saveDir;
        // The application context is kept, so a long save does not hold on to the launching
        // activity.
        this.context = context.getApplicationContext();
        this.date = date;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        List<String> saved = new ArrayList<>();
        new File(saveDir).mkdirs();
        for (String path : paths) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Mutable so the Canvas below can draw straight onto the decoded pixels; an unreadable
            // file decodes to null and is skipped.
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                continue;
            }
            Date taken = readDateTaken(path, date);
            new GlTimestampFilter(context).draw(new Canvas(bitmap), taken);

            // Named after the photo's own date, so photos taken in the same second get _1, _2
            // suffixes.
            File out = newFile(saveDir, taken, ".jpg");
            try (OutputStream stream = new FileOutputStream(out)) {
                // compress reports failure by returning false, so that case becomes an IOException
                // and shares the cleanup below.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw new IOException("JPEG encoding failed");
                }
            } catch (IOException e) {
                // Removes the partial file so no broken JPEG is left or scanned.
                out.delete();
                // String.valueOf keeps a null message from throwing. This text is the only sign of
                // a full disk here, and it ends the whole batch.
                if (String.valueOf(e.getMessage()).contains("No space")) {
                    isDiskFull = true;
                    break;
                }
                continue;
            } finally {
                // Runs on every way out of the try, including break and continue, so each decoded
                // bitmap is freed before the next.
                bitmap.recycle();
            }
            try {
                // Bitmap.compress writes no EXIF, so the date taken is added to the finished file
                // here.
                TCExifInterface exif = new TCExifInterfaceImpl(out.getPath());
                String exifDate = new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).format(taken);
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
                exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
                exif.saveAttributes();
            } catch (IOException e) {
                // the stamped photo stays, without its date tags
            }
            // Only files that got this far are scanned and reported; the scan runs asynchronously
            // with no callback.
            MediaScannerConnection.scanFile(context, new String[]{out.getPath()}, new String[]{"image/jpeg"}, null);
            saved.add(out.getPath());
        }
        return saved;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        // The result keeps input order and may hold fewer paths than were given.
        listener.onFinish(result, isDiskFull);
    }

    /**
     * The photo's EXIF DateTimeOriginal, else its DateTime, else fallback.
     */
    public static Date readDateTaken(String path, Date fallback) {
        try {
            TCExifInterface exif = new TCExifInterfaceImpl(path);
            String value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (value == null) {
                value = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (value != null) {
                // A value outside the EXIF layout throws ParseException and falls back; parsing
                // uses the device's default time zone.
                return new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).parse(value);
            }
        } catch (IOException | ParseException e) {
            // no readable date: the fallback below
        }
        return fallback;
    }

    /**
     * A file in the save folder, named after the date, under a name not taken yet.
     */
    public static File newFile(String saveDir, Date date, String extension) {
        String base = "TPV_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
        File file = new File(saveDir, base + extension);
        // Example: when B.jpg and B_1.jpg both exist for base B, the loop returns B_2.jpg.
        for (int i = 1; file.exists(); i++) {
            file = new File(saveDir, base + "_" + i + extension);
        }
        return file;
    }

    /**
     * What a screen shows when a save ends: the nospace dialog, or where the files went.
     */
    public static void showResult(Activity activity, boolean isDiskFull) {
        if (isDiskFull) {
            new AlertDialog.Builder(activity).setMessage(R.string.nospace).setNeutralButton(R.string.ok, null).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.saved_in_folder) + " " + MainTabActivity.DIRECTORY,
                    Toast.LENGTH_LONG).show();
        }
    }
}
