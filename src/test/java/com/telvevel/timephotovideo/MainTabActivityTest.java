/*
 * Robolectric tests for the tab screen MainTabActivity. One checks that it creates the save folder
 * and that its tabs open the photo and video screens. Another shares two photos and expects
 * stamped copies in the save folder. The last shares a video and expects it to be handed to the
 * video screen. AsyncTasks run inline for every test, so work the activity starts in background
 * tasks is done once setup and a looper idle return.
 */
package com.telvevel.timephotovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void createsTheSaveFolderAndItsEntriesOpenPhotoAndVideo() {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // After onCreate, DIRECTORY holds the readSaveFolder result and that folder exists on
        // disk.
        assertEquals(MainTabActivity.readSaveFolder(activity), MainTabActivity.DIRECTORY);
        assertTrue(new File(MainTabActivity.DIRECTORY).isDirectory());

        // tab_photo must start AlbumListActivity and tab_video the video MainActivity.
        activity.findViewById(R.id.tab_photo).performClick();
        assertEquals(AlbumListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tab_video).performClick();
        assertEquals(com.talvevo.video.MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedPhotosAreStampedIntoTheSaveFolder() throws Exception {
        // Two white photos of different widths, 160 and 120. The second carries an EXIF date, so
        // both the EXIF and no-EXIF cases go through stamping.
        String first = TestMedia.photo("Pictures/Shared/", "a.jpg", 1000, 160, 120, Color.WHITE, null);
        String second = TestMedia.photo("Pictures/Shared/", "b.jpg", 2000, 120, 90, Color.WHITE, "2019:05:06 07:08:09");
        Uri content;
        // The first photo is shared as a content Uri, built from its _ID found by DATA path, and
        // the second as a file Uri, so both Uri forms are covered.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{first}, null)) {
            cursor.moveToFirst();
            content = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(content, Uri.fromFile(new File(second)))));

        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two files are expected, which assumes the save folder held nothing before this
        // test.
        File[] saved = new File(MainTabActivity.DIRECTORY).listFiles();
        assertEquals(2, saved.length);
        // listFiles has no set order, so widths are summed instead of matched: 160 + 120 = 280
        // shows each stamped copy kept its source width.
        int widths = 0;
        for (File file : saved) {
            widths += BitmapFactory.decodeFile(file.getPath()).getWidth();
        }
        assertEquals(280, widths);
        assertEquals(activity.getString(R.string.saved_in_folder) + " " + MainTabActivity.DIRECTORY, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSharedVideoOpensTheVideoScreen() {
        // A single ACTION_SEND of a video; the file need not exist, as only the forwarding is
        // checked.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/sdcard/Movies/clip.mp4")));
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, share).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.talvevo.video.MainActivity.class.getName(), next.getComponent().getClassName());
        // The shared file Uri's path must arrive as EXTRA_VIDEO_PATH.
        assertEquals("/sdcard/Movies/clip.mp4", next.getStringExtra(com.talvevo.video.MainActivity.EXTRA_VIDEO_PATH));
    }
}
