/*
 * Robolectric tests of the saved-files grid in MainTabActivity. Setup writes two small JPEGs with
 * different modification times and a text file into the save folder, opens the activity with
 * background tasks run inline, and records how many adapter entries come before the first file.
 * The tests check the newest-first order, the about dialog, opening photo and video details,
 * sharing one or several files, deleting through the media-store content provider defined below,
 * and reading a video's length from it. That provider shares its request and cursor records with
 * the tests through static fields.
 */
package com.example.android.displayingbitmaps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.GridView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvevel.timephotovideo.MainTabActivity;
import com.telvevel.timephotovideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {
    private MainTabActivity activity;
    private GridView grid;
    /**
     * Adapter position of the first file entry, taken as the count minus the two JPEGs, so the
     * offsets only line up if the text file is not listed.
     */
    private int columns;
    private String newest;
    private String oldest;

    @Before
    public void openSavedGrid() throws Exception {
        // AsyncTask work now runs on the calling thread as soon as it is submitted, so the folder
        // scan is done by the time setup idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same folder the activity reads, so the files below show up in its grid; mkdirs does
        // nothing when the folder already exists.
        File folder = new File(MainTabActivity.readSaveFolder(RuntimeEnvironment.getApplication()));
        folder.mkdirs();
        // Modification times of 1000 and 3000 ms make b.jpg the newer file, expected first in the
        // grid.
        oldest = jpeg(folder, "a.jpg", 1000);
        newest = jpeg(folder, "b.jpg", 3000);
        // Not an image; the two-entry offset in columns depends on it being left out.
        File other = new File(folder, "notes.txt");
        other.createNewFile();
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.gridView);
        columns = grid.getAdapter().getCount() - 2;
    }

    /**
     * Writes a 60 x 40 yellow JPEG at quality 90, sets its modification time in ms and returns its
     * path; the detail test checks the 60 px width after decoding.
     */
    private static String jpeg(File folder, String name, long time) throws Exception {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set after the try block has closed the stream, so no later write replaces the chosen
        // time.
        file.setLastModified(time);
        return file.getPath();
    }

    /**
     * Checks both files and returns the grid's action mode, which is read from its private field
     * after the first check, once the grid has started the mode, so that clickAction can drive it.
     */
    private ActionMode selectAll() {
        grid.setItemChecked(columns, true);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        grid.setItemChecked(columns + 1, true);
        return mode;
    }

    @Test
    public void listsTheSaveFolderNewestFirstAndOpensATappedFile() {
        assertEquals(newest, grid.getAdapter().getItem(columns));
        assertEquals(oldest, grid.getAdapter().getItem(columns + 1));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(MainTabActivity.DIRECTORY, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // Tapping the older file must start ImageDetailActivity2, and that intent then builds the
        // screen.
        shadowOf(grid).performItemClick(columns + 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity2.class.getName(), detail.getComponent().getClassName());
        ImageDetailActivity2 shown = Robolectric.buildActivity(ImageDetailActivity2.class, detail).setup().get();
        Bitmap photo = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.detail_image)).getDrawable()).getBitmap();
        // Width 60 matches the JPEG written by jpeg(), so the tapped file itself was decoded.
        assertEquals(60, photo.getWidth());

        // The static list is replaced, so index 0 of the second detail screen is an .mp4 path that
        // the screen hands to its VideoView.
        ImageGridFragment2.g_tmpList = new ArrayList<>(Arrays.asList("/sdcard/DCIM/TimePhotoVideo/clip.mp4"));
        shown = Robolectric.buildActivity(ImageDetailActivity2.class, new Intent().putExtra("extra_image2", 0)).setup().get();
        VideoView video = shown.findViewById(R.id.detail_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("/sdcard/DCIM/TimePhotoVideo/clip.mp4", shadowOf(video).getVideoPath());
    }

    /**
     * One checked file gives a single-stream share; checking the second file in the same action
     * mode gives a multi-stream share, with the streams in grid order, newest first.
     */
    @Test
    public void sharesOneFileOrSeveral() {
        grid.setItemChecked(columns, true);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        ImageGridActivityTest.clickAction(grid, mode, R.id.action_share3);
        // The started activity carries the share intent under EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        assertEquals(Uri.fromFile(new File(newest)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        grid.setItemChecked(columns + 1, true);
        ImageGridActivityTest.clickAction(grid, mode, R.id.action_share3);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(new File(newest)), Uri.fromFile(new File(oldest))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRequestsTheDeletionAndDropsConfirmedFiles() {
        // Registers the provider below under the media-store authority, so the activity's queries
        // and its delete call reach it.
        Robolectric.setupContentProvider(SystemMediaStore.class, MediaStore.AUTHORITY);
        ActionMode mode = selectAll();
        ImageGridActivityTest.clickAction(grid, mode, R.id.action_delete3);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        // Only the low 16 bits are compared because a request code started from a fragment can
        // reach the activity with the fragment's index packed into the high bits.
        assertEquals(417, request.requestCode & 0xffff);
        // Paths resolved from the ids in the delete request, in grid order.
        assertEquals(Arrays.asList(newest, oldest), SystemMediaStore.deleteRequested);

        ImageGridFragment2 fragment = (ImageGridFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.saved_grid);
        // Delivers an OK result for code 417 straight to the fragment, as when the user accepts
        // the system deletion prompt.
        fragment.onActivityResult(417, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, grid.getAdapter().getCount());
        assertEquals(0, grid.getCheckedItemCount());
    }

    /**
     * Adds a clip dated 5000 ms, newer than both photos, so it becomes the first file entry, then
     * rebuilds the activity so that the scan sees it.
     */
    @Test
    public void videoLengthIsReadFromTheMediaStoreAndItsCursorClosed() throws Exception {
        Robolectric.setupContentProvider(SystemMediaStore.class, MediaStore.AUTHORITY);
        File clip = new File(new File(newest).getParent(), "clip.mp4");
        clip.createNewFile();
        clip.setLastModified(5000);
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.gridView);

        // Building the first file's cell is what queries the provider for the clip's duration.
        TextView length = grid.getAdapter().getView(columns, null, grid).findViewById(R.id.ItemText);

        // The provider's 65000 ms shown as hours, minutes and seconds: 0:01:05.
        assertEquals("0:01:05", length.getText().toString());
        assertTrue(SystemMediaStore.cursors.size() > 0);
        // Every cursor the provider has returned so far must have been closed by the code that
        // read it.
        for (Cursor cursor : SystemMediaStore.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /**
     * Stands in for the system's media store: ids by file path, 65 s for every video's length,
     * and delete requests.
     */
    public static class SystemMediaStore extends ContentProvider {
        /**
         * Paths named in the most recent call(); a new list is made on each call.
         */
        static List<String> deleteRequested;
        /**
         * Each cursor that query returns is added here for the close check, and nothing in this
         * class clears it.
         */
        static final List<Cursor> cursors = new ArrayList<>();
        /**
         * A path's id is its index here plus one, so the first path queried gets id 1; the list
         * belongs to this provider instance.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!paths.contains(args[0])) {
                paths.add(args[0]);
            }
            cursor.addRow(new Object[]{projection[0].equals(MediaStore.Video.Media.DURATION) ? 65000 : paths.indexOf(args[0]) + 1});
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            deleteRequested = new ArrayList<>();
            ClipData uris = extras.getParcelable("clip_data");
            for (int i = 0; i < uris.getItemCount(); i++) {
                deleteRequested.add(paths.get((int) ContentUris.parseId(uris.getItemAt(i).getUri()) - 1));
            }
            Bundle result = new Bundle();
            // FLAG_IMMUTABLE meets the platform rule, from API 31 on, that every PendingIntent
            // state whether it is mutable.
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent("delete"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
