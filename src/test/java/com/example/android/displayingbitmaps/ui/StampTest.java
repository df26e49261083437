/*
 * Robolectric tests of how the time stamp is drawn and saved. Setup points
 * MainTabActivity.DIRECTORY at the save folder and stores an opaque blue background with the text
 * at the top left, so a stamped copy has blue near its top-left corner and not near the opposite
 * one. The tests run batch stamping from the grid's multi-select action mode: with a selection,
 * with none, and with the screen destroyed before the work runs. They also draw one frame through
 * GlTimestampFilter to check where the text and logo land. Finally they open ImageDetailActivity
 * for a photo to preview and save, and for a video that it passes on.
 */
package com.example.android.displayingbitmaps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.ImageView;

import com.daasuu.mp4compose.filter.GlTimestampFilter;
import com.telvevel.timephotovideo.MainTabActivity;
import com.telvevel.timephotovideo.R;
import com.telvevel.timephotovideo.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StampTest {
    /**
     * Opaque pure blue, the background colour stored in setup.
     */
    private static final int BLUE = 0xff0000ff;

    @Before
    public void setUp() {
        // Each AsyncTask runs at once on the calling thread; the closed-screen test replaces this
        // with a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as on a device, data that is no picture decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // This static path is shared with the activities, so saved() reads the folder that the
        // stamping code writes to.
        MainTabActivity.DIRECTORY = MainTabActivity.readSaveFolder(RuntimeEnvironment.getApplication());
        // an opaque blue block behind the text, at the top left, no margin
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("BackgroundAlpha", 0xff << 24).putInt("BackgroundColor", BLUE).putString("LogoImage", "").commit();
        ImageGridActivity.saveTextPosition(ImageGridActivity.POSITION_TOPLEFT, RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the files now in the save folder, or an empty array when listFiles returns null
     * because the folder does not exist yet.
     */
    private static File[] saved() {
        File[] files = new File(MainTabActivity.DIRECTORY).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * The thresholds are loose so that JPEG compression noise around pure blue still counts, while
     * white or red pixels do not.
     */
    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60;
    }

    @Test
    public void batchAddTimeStampsSelectedPhotosIntoTheSaveFolderWithTheirDates() throws Exception {
        // One photo is 640 x 480 with an EXIF capture date and the other 320 x 240 without one;
        // the widths tell the two saved copies apart.
        String dated = TestMedia.photo("DCIM/Batch/", "dated.jpg", 1000, 640, 480, Color.WHITE, "2020:01:02 03:04:05");
        String plain = TestMedia.photo("DCIM/Batch/", "plain.jpg", 2000, 320, 240, Color.WHITE, null);
        // Not image data, so with invalid data disallowed it decodes to nothing, and only two
        // copies may be saved.
        File broken = new File(new File(dated).getParent(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        ImageGridActivity activity = ImageGridActivityTest.openGrid(new File(dated).getParent());
        GridView grid = activity.findViewById(R.id.gridView);
        // Enters multi-select and then runs the advanced multi-select action before stamping.
        shadowOf(activity).clickMenuItem(R.id.mul_select);
        ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(grid, "mChoiceActionMode");
        ImageGridActivityTest.clickAction(grid, mode, R.id.mul_select_adv);
        // Cut to whole seconds because the EXIF date in the copy has no milliseconds; without
        // this, a copy made in the same second could look earlier.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);

        ImageGridActivityTest.clickAction(grid, mode, R.id.batch_add_time);

        File[] files = saved();
        assertEquals(2, files.length);
        List<String> dates = new ArrayList<>();
        for (File file : files) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            String date = new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            dates.add(date);
            // Each copy keeps its source's size, and both are 4:3: the dated one is 640 x 480 and
            // the other 320 x 240.
            int width = "2020:01:02 03:04:05".equals(date) ? 640 : 320;
            assertEquals(width, bitmap.getWidth());
            assertEquals(width * 3 / 4, bitmap.getHeight());
            // Blue at (2, 2) is the background block; the pixel 3 px in from the bottom-right
            // corner must still be photo.
            assertTrue(isBlue(bitmap.getPixel(2, 2)));
            assertFalse(isBlue(bitmap.getPixel(width - 3, width * 3 / 4 - 3)));
        }
        // The dated photo keeps its own capture date, and the undated one gets the stamping time,
        // no earlier than before.
        assertTrue(dates.contains("2020:01:02 03:04:05"));
        dates.remove("2020:01:02 03:04:05");
        Date now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dates.get(0));
        assertFalse(now.before(before));
        assertEquals(activity.getString(R.string.saved_in_folder) + " " + MainTabActivity.DIRECTORY, ShadowToast.getTextOfLatestToast());
        // Stamping writes new copies and leaves the source file in place.
        assertTrue(new File(plain).exists());
    }

    @Test
    public void batchAddTimeWithNothingSelectedOnlyPrompts() throws Exception {
        String photo = TestMedia.photo("DCIM/None/", "a.jpg", 1000, 64, 48, Color.WHITE, null);
        ImageGridActivity activity = ImageGridActivityTest.openGrid(new File(photo).getParent());
        GridView grid = activity.findViewById(R.id.gridView);
        shadowOf(activity).clickMenuItem(R.id.mul_select);
        ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(grid, "mChoiceActionMode");

        // With nothing selected, the only result is a prompt dialog and an empty save folder.
        ImageGridActivityTest.clickAction(grid, mode, R.id.batch_add_time);

        assertEquals(0, saved().length);
        assertEquals("Please select photos to add timestamp",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void stampLandsWhereEdgeAndPositionPutItWithTheLogoInItsBoxAndTheTextKeepsItsColour() {
        // A 20 x 10 logo stored as a Base64 PNG, so its 2:1 shape decides how its box is narrowed.
        Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LogoImage", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).commit();
        ImageGridActivity.saveTextPosition(ImageGridActivity.POSITION_BOTTOMRIGHT, RuntimeEnvironment.getApplication());
        ImageGridActivity.saveTextEdgeMode(1, RuntimeEnvironment.getApplication());
        ImageGridActivity.saveTextColor(Color.RED, RuntimeEnvironment.getApplication());
        // Loads the settings just saved, which the filter uses when it draws.
        ImageGridActivity.loadStampSettings(RuntimeEnvironment.getApplication());
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(frame);
        GlTimestampFilter filter = new GlTimestampFilter(RuntimeEnvironment.getApplication());

        // Placement behind the logo assert below: the box on 640 x 480 is 102 x 76, narrowed to
        // 102 x 51 for a 2:1 logo, so its left edge is 640 − 30 − 102 = 508 and its top sits at
        // the 30 px margin.
        filter.draw(canvas, new Date());

        // text size 60 at 1280 px is 30 px on a 640 px frame: edge mode 1 keeps that margin
        assertFalse(isBlue(frame.getPixel(639 - 15, 479 - 15)));
        // 32 px in from the corner lies past the 30 px margin and inside the blue block.
        assertTrue(isBlue(frame.getPixel(639 - 32, 479 - 32)));
        // auto logo position with the text at the bottom: top right, inside the same margin; the
        // box is 16% of each side (102 x 76), narrowed to the logo's 2:1 shape
        assertTrue(shadowOf(canvas).getDescription(), shadowOf(canvas).getDescription().contains("at (508,30) with height=51 and width=102"));
        // the next frame's text takes the same paint (Robolectric's canvas draws no text pixels)
        Paint text = org.robolectric.util.ReflectionHelpers.getField(filter, "paint");
        // Red, the saved text colour, stays on the filter's paint after drawing.
        assertEquals(Color.RED, text.getColor());
    }

    @Test
    public void batchSaveEndingAfterTheScreenClosedKeepsTheCopies() throws Exception {
        String photo = TestMedia.photo("DCIM/Closed/", "a.jpg", 1000, 64, 48, Color.WHITE, null);
        List<Runnable> pending = new ArrayList<>();
        // Queues AsyncTasks instead of running them, so the batch can be left pending while the
        // screen is torn down.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ActivityController<ImageGridActivity> controller = Robolectric.buildActivity(ImageGridActivity.class,
                new Intent().putExtra("album_folder", new File(photo).getParent())).setup().visible();
        // Runs the grid's own loading before anything is selected.
        runAll(pending);
        GridView grid = controller.get().findViewById(R.id.gridView);
        shadowOf(controller.get()).clickMenuItem(R.id.mul_select);
        ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(grid, "mChoiceActionMode");
        ImageGridActivityTest.clickAction(grid, mode, R.id.mul_select_adv);
        ImageGridActivityTest.clickAction(grid, mode, R.id.batch_add_time);

        // Destroys the screen while the batch task is still queued; when run afterwards, the task
        // must still write its one copy.
        controller.pause().stop().destroy();
        runAll(pending);

        assertEquals(1, saved().length);
    }

    /**
     * Runs queued tasks in order and idles the main looper after each, so their posted results
     * run; the list is checked again each time, so tasks queued by those results also run.
     */
    private static void runAll(List<Runnable> pending) {
        while (!pending.isEmpty()) {
            pending.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void detailShowsThePhotoStampedAndSavesIt() throws Exception {
        String photo = TestMedia.photo("DCIM/Detail/", "a.jpg", 1000, 640, 480, Color.WHITE, null);
        // The detail screen finds its file by the "extra_image" index in this static list.
        ImageGridFragment.g_tmpList = new ArrayList<>(Arrays.asList(photo));

        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent().putExtra("extra_image", 0)).setup().get();

        Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.detail_image)).getDrawable()).getBitmap();
        // The preview is already stamped: blue at the top left and photo at the bottom right.
        assertTrue(isBlue(preview.getPixel(1, 1)));
        assertFalse(isBlue(preview.getPixel(preview.getWidth() - 2, preview.getHeight() - 2)));

        // Saving writes one stamped copy at the photo's full 640 px width and names the folder in
        // a toast.
        activity.findViewById(R.id.detail_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File[] files = saved();
        assertEquals(1, files.length);
        Bitmap stamped = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(640, stamped.getWidth());
        assertTrue(isBlue(stamped.getPixel(2, 2)));
        assertEquals(activity.getString(R.string.saved_in_folder) + " " + MainTabActivity.DIRECTORY, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailOfAVideoOpensTheVideoScreen() {
        // An .mp4 at index 0 makes the detail screen start the video screen with that path and
        // finish itself.
        ImageGridFragment.g_tmpList = new ArrayList<>(Arrays.asList("/sdcard/DCIM/clip.mp4"));
        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent().putExtra("extra_image", 0)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.talvevo.video.MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/clip.mp4", next.getStringExtra(com.talvevo.video.MainActivity.EXTRA_VIDEO_PATH));
        assertTrue(activity.isFinishing());
    }
}
