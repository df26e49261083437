/*
 * Robolectric tests for the video screen (MainActivity) and its TimeView preview. The first test
 * picks a video, saves it, and expects each frame to be stamped into the save folder. The second
 * expects a source that is not a video to give a failure toast and no file. The third checks how
 * TimeView measures itself. The first two rely on save(), which waits for the toast the app shows
 * when saving ends, and on saved(), which lists the folder held in the static
 * MainTabActivity.DIRECTORY. setUp sets that folder and the stamp preferences before any activity
 * is built.
 */
package com.talvevo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.example.android.displayingbitmaps.ui.ImageGridActivity;
import com.telvevel.timephotovideo.MainTabActivity;
import com.telvevel.timephotovideo.R;
import com.telvevel.timephotovideo.TestMedia;

import org.jcodec.api.android.AndroidFrameGrab;
import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Path of the source video. By default it is clip.mp4 in the cache dir, which the
     * unreadable-video test writes to directly; the first test replaces it with the file path the
     * media store assigned.
     */
    private File source;

    @Before
    public void setUp() {
        // DIRECTORY is static and shared with the app, so it is set before each test to the folder
        // readSaveFolder reports, which is the folder saved() lists.
        MainTabActivity.DIRECTORY = MainTabActivity.readSaveFolder(RuntimeEnvironment.getApplication());
        source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // 0xff << 24 puts 255 in the alpha byte of an ARGB int, giving a fully opaque background;
        // with the green colour and the top-left text position these are the settings the frame
        // pixel checks below expect. commit() writes synchronously, so the activity built later
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("BackgroundAlpha", 0xff << 24).putInt("BackgroundColor", Color.GREEN).commit();
        ImageGridActivity.saveTextPosition(ImageGridActivity.POSITION_TOPLEFT, RuntimeEnvironment.getApplication());
    }

    /**
     * Clicks save, then polls up to 600 times at 50 ms each (about 30 s) until a toast exists,
     * idling the main looper each round so callbacks posted from a worker thread run. If no toast
     * arrives in time it still returns, so the test fails on its assertions instead of hanging.
     */
    private static MainActivity save(MainActivity activity) throws Exception {
        activity.findViewById(R.id.video_save).performClick();
        for (int i = 0; i < 600 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * listFiles gives null when the folder does not exist; an empty array lets callers assert a
     * length of 0 either way.
     */
    private static File[] saved() {
        File[] files = new File(MainTabActivity.DIRECTORY).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void savesAPickedVideoAsAStampedCopyFrameByFrameIntoTheSaveFolder() throws Exception {
        // Inserting a store row makes `picked` a content Uri like the one a real picker returns;
        // the matching file path is then read back from the row's DATA column.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        source = new File(TestMedia.dataOf(picked));
        // The parent folder is created before jcodec writes the file at that path.
        source.getParentFile().mkdirs();
        // Ten frames at 10 fps give one second of 160×120 all-white video.
        AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(source, 10);
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        for (int i = 0; i < 10; i++) {
            encoder.encodeImage(frame);
        }
        encoder.finish();
        // Robolectric's retriever does not read the file; its shadow returns values registered per
        // path, so width, height and date are registered here for the preview to read.
        ShadowMediaMetadataRetriever.addMetadata(source.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(source.getPath(), MediaMetadataRetriever.METADATA_KEY_DATE, "20200102T030405.000Z");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.video_pick).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        save(activity);

        // The preview's size and its private createTime (read by reflection) must come from the
        // registered metadata. Read in UTC, the date string gives year 2020 and hour 3.
        TimeView preview = activity.findViewById(R.id.time_view);
        assertEquals(160, preview.getVideoWidth());
        assertEquals(120, preview.getVideoHeight());
        Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        created.setTime(org.robolectric.util.ReflectionHelpers.getField(preview, "createTime"));
        assertEquals(2020, created.get(Calendar.YEAR));
        assertEquals(3, created.get(Calendar.HOUR_OF_DAY));

        File[] files = saved();
        assertEquals(1, files.length);
        // The success toast is saved_in_folder, a space and the folder path, and the new file must
        // have been passed to the media scanner.
        assertEquals(activity.getString(R.string.saved_in_folder) + " " + MainTabActivity.DIRECTORY, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        int frames = 0;
        // The output is decoded frame by frame. Each frame must keep 160×120, be green at (1,1)
        // and be red at (158,118), the pixel one in from the bottom-right corner.
        try (SeekableByteChannel in = NIOUtils.readableChannel(files[0])) {
            AndroidFrameGrab grab = AndroidFrameGrab.createAndroidFrameGrab(in);
            for (Bitmap stamped; (stamped = grab.getFrame()) != null; frames++) {
                assertEquals(160, stamped.getWidth());
                assertEquals(120, stamped.getHeight());
                int block = stamped.getPixel(1, 1);
                // green, whose red and blue channels jcodec's Bitmap conversion may swap here
                assertTrue(Color.green(block) > 180 && Color.red(block) < 80);
                assertTrue(Color.red(stamped.getPixel(158, 118)) > 180);
            }
        }
        // Ten frames were encoded, so ten must come back: none dropped or added.
        assertEquals(10, frames);
    }

    @Test
    public void anUnreadableVideoReportsFailureAndLeavesNoFile() throws Exception {
        // The cache-dir source gets plain text bytes, so jcodec cannot parse it as MP4.
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("not a video".getBytes());
        }
        // The path arrives through EXTRA_VIDEO_PATH instead of the picker, and save runs on the
        // freshly set-up activity.
        MainActivity activity = save(Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_VIDEO_PATH, source.getPath())).setup().get());

        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        // A failed save must leave the save folder empty.
        assertEquals(0, saved().length);
    }

    @Test
    public void timeViewKeepsTheVideoShapeInsideItsSpace() {
        // A 1920×1080 video given exactly 1000×1000 fills the width, and its height is 1000 × 1080
        // / 1920 = 562.5, expected as 562.
        TimeView view = new TimeView(RuntimeEnvironment.getApplication());
        view.setVideoWidth(1920);
        view.setVideoHeight(1080);
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(562, view.getMeasuredHeight());
        // Measuring must not reset the video width that was set.
        assertFalse(view.getVideoWidth() == 0);
    }
}
