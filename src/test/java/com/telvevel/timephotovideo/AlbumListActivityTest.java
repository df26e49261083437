/*
 * Checks the album list built from the media store. The test adds four photos across three store
 * buckets, one of them in the save folder. It then expects rows with bucket names and counts, each
 * album's newest photo as its cover, the save-folder album last, and a tap opening
 * ImageGridActivity for that album's folder.
 */
package com.telvevel.timephotovideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.displayingbitmaps.ui.ImageGridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest {
    @Test
    public void listsAlbumsWithCountsAndCoversSaveFolderLastAndOpensTheTappedOne() throws Exception {
        // AsyncTasks run inline on the calling thread, so the album loading has finished once
        // setup and the looper idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String saved = TestMedia.photo("DCIM/TimePhotoVideo/", "s.jpg", 5000, 40, 30, Color.RED, null);
        String older = TestMedia.photo("DCIM/Camera/", "a.jpg", 1000, 40, 30, Color.RED, null);
        String newer = TestMedia.photo("DCIM/Camera/", "b.jpg", 3000, 40, 30, Color.GREEN, null);
        String trip = TestMedia.photo("Pictures/Trip/", "c.jpg", 2000, 40, 30, Color.BLUE, null);
        // The first photo lies in the folder readSaveFolder reports, so its album is the
        // save-folder album.
        assertEquals(MainTabActivity.readSaveFolder(RuntimeEnvironment.getApplication()), new File(saved).getParent());

        AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list);

        assertEquals(3, list.getAdapter().getCount());
        // names are the store's bucket names (Robolectric's store names a bucket by its top folder)
        String[][] expected = {{"DCIM", "2", newer}, {"Pictures", "1", trip}, {"DCIM", "1", saved}};
        // Each row is checked for name, count and cover. The Camera album's cover is b.jpg (taken
        // at 3000), not a.jpg (1000). The save-folder album comes last although its photo (5000)
        // is the newest.
        for (int i = 0; i < expected.length; i++) {
            PhoneAlbum album = (PhoneAlbum) list.getAdapter().getItem(i);
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.item)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.textView1)).getText().toString());
            assertEquals(expected[i][2], album.getCoverUri());
        }
        // a.jpg is the second photo of the first album, so an album's photos are held newest
        // first.
        assertEquals(older, ((PhoneAlbum) list.getAdapter().getItem(0)).getAlbumPhotos().get(1).getPhotoUri());

        // Position 1 is the Trip album, whose folder path must be passed as "album_folder".
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(trip).getParent(), next.getStringExtra("album_folder"));
    }
}
