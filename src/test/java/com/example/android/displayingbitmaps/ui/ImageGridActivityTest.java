/*
 * Robolectric tests of the album grid and of the sampled decoder. Each test puts media into the
 * shadow media store through TestMedia and starts ImageGridActivity on that folder with openGrid.
 * It then checks the GridView's adapter, its item views and the intents started. AsyncTasks run
 * inline and the main looper is idled after actions, so thumbnails and counts are in place when
 * asserted.
 */
package com.example.android.displayingbitmaps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.displayingbitmaps.util.ImageResizer;
import com.telvevel.timephotovideo.R;
import com.telvevel.timephotovideo.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {
    @Before
    public void runTasksInPlace() {
        // Runs every AsyncTask on the calling thread, so background loads finish before the
        // assertions without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the album grid on folder, laid out, with its tasks run. */
    public static ImageGridActivity openGrid(String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGridActivity.class).putExtra("album_folder", folder);
        // setup drives create through resume, and visible attaches the window so the grid lays out
        // and can build item views.
        ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class, intent).setup().visible().get();
        // Drains posted work, such as the tasks' onPostExecute calls.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsPhotosAndVideosNewestFirstWithVideoLengthAndThumbnails() throws Exception {
        String old = TestMedia.photo("DCIM/Camera/", "old.jpg", 1000, 40, 30, Color.RED, null);
        String photo = TestMedia.photo("DCIM/Camera/", "new.jpg", 3000, 40, 30, Color.GREEN, null);
        String folder = new File(photo).getParent();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Camera/");
        // 65000 ms is 1 minute 5 seconds, which the grid must show as 0:01:05.
        values.put(MediaStore.Video.Media.DURATION, 65000);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File video = new File(TestMedia.dataOf(uri));
        try (OutputStream out = new FileOutputStream(video)) {
            out.write(new byte[16]);
        }
        // Gives the clip a time of 2000, so its place in the newest-first order can be checked
        // between the two photos.
        video.setLastModified(2000);
        File note = new File(folder, "note.txt");
        new FileOutputStream(note).close();
        // The newest file of all, yet it must not be listed among the three media items.
        note.setLastModified(4000);

        ImageGridActivity activity = openGrid(folder);
        GridView grid = activity.findViewById(R.id.gridView);
        // Items before the first media entry: the total minus the three media items.
        int columns = grid.getAdapter().getCount() - 3;

        assertEquals(photo, grid.getAdapter().getItem(columns));
        assertEquals(video.getPath(), grid.getAdapter().getItem(columns + 1));
        assertEquals(old, grid.getAdapter().getItem(columns + 2));
        TextView length = grid.getAdapter().getView(columns + 1, null, grid).findViewById(R.id.ItemText);
        assertEquals("0:01:05", length.getText().toString());

        // Building the view starts the thumbnail load; idling then delivers the bitmap to the
        // ImageView.
        ImageView thumbnail = grid.getAdapter().getView(columns, null, grid).findViewById(R.id.ItemImage);
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable shown = (BitmapDrawable) thumbnail.getDrawable();
        assertNotNull(shown);
        int pixel = shown.getBitmap().getPixel(0, 0);
        // The top-left pixel must come from the green new.jpg, not from a loading image.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50);

        shadowOf(grid).performItemClick(columns + 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives an index into the fragment's static list rather than a path.
        assertEquals(old, ImageGridFragment.g_tmpList.get(detail.getIntExtra("extra_image", -1)));
    }

    @Test
    public void selectionModeCountsAndSelectsOrDeselectsAll() throws Exception {
        String a = TestMedia.photo("DCIM/Sel/", "a.jpg", 1000, 20, 20, Color.RED, null);
        TestMedia.photo("DCIM/Sel/", "b.jpg", 2000, 20, 20, Color.RED, null);
        ImageGridActivity activity = openGrid(new File(a).getParent());
        GridView grid = activity.findViewById(R.id.gridView);

        shadowOf(activity).clickMenuItem(R.id.mul_select);
        // GridView keeps its action mode in a private field, so it is read by reflection.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        assertNotNull(mode);
        TextView count = mode.getCustomView().findViewById(R.id.selected_conv_count);
        assertEquals("0", count.getText().toString());

        // The same item toggles: the first click checks both photos and retitles itself to
        // deselect all.
        clickAction(grid, mode, R.id.mul_select_adv);
        assertEquals(2, grid.getCheckedItemCount());
        assertEquals("2", count.getText().toString());
        assertEquals(activity.getString(R.string.action_deselect_all), mode.getMenu().findItem(R.id.mul_select_adv).getTitle());

        clickAction(grid, mode, R.id.mul_select_adv);
        assertEquals(0, grid.getCheckedItemCount());
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void sampledDecodeHalvesWhileBothSidesStayAtLeastTheRequestedSize() throws Exception {
        String photo = TestMedia.photo("DCIM/Big/", "big.jpg", 1000, 400, 300, Color.RED, null);
        // For 400x300 at 100x100, sample 2 passes (200 and 150), but 4 gives a height of 75, below
        // 100, so 2 is kept, giving 200x150.
        Bitmap half = ImageResizer.decodeSampledBitmapFromFile(photo, 100, 100, null, RuntimeEnvironment.getApplication());
        assertEquals(200, half.getWidth());
        assertEquals(150, half.getHeight());
        // At 100x75, sample 4 passes (100 and 75) and 8 gives 50, so 4 is kept and the width is
        // 100.
        Bitmap quarter = ImageResizer.decodeSampledBitmapFromFile(photo, 100, 75, null, RuntimeEnvironment.getApplication());
        assertEquals(100, quarter.getWidth());
        // At 300x300, 400/2 = 200 is already below 300, so the sample stays 1 and the full width
        // of 400 comes back.
        assertEquals(400, ImageResizer.decodeSampledBitmapFromFile(photo, 300, 300, null, RuntimeEnvironment.getApplication()).getWidth());
    }

    public static void clickAction(GridView grid, ActionMode mode, int id) {
        // Calls the multi-choice callback directly, as a tap on the action item would, then
        // invalidates the mode so its titles refresh.
        ActionMode.Callback callback = ReflectionHelpers.getField(grid, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
        mode.invalidate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
