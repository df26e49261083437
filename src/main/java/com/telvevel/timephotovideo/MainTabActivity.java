/*
 * Entry screen. It sets the shared save folder, hosts the saved-file grid fragment and opens the
 * photo albums or the video screen. handleShare sorts a launch by a share intent: the first item
 * that resolves to a video opens the video screen and ends the handling. Otherwise all resolved
 * photos are stamped in one background SaveOriginalImage run. toPath turns a file or content Uri
 * into a file path and is reused by the video screen's picker. DIRECTORY, read by other screens,
 * is assigned only in onCreate here.
 */
package com.telvevel.timephotovideo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.example.android.displayingbitmaps.ui.ImageGridActivity;
import com.example.android.displayingbitmaps.ui.ImageGridFragment2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Main screen: the Photo and Video entries above the grid of saved files. Also stamps the photos
 * that another app shares, and opens the video screen on a shared video.
 */
public class MainTabActivity extends FragmentActivity {
    /** The save folder of every stamped photo and video. */
    public static String DIRECTORY;

    public static String readSaveFolder(Context context) {
        // The default is the TimePhotoVideo folder under DCIM on external storage; the SaveFolder
        // preference overrides it.
        String defaultFolder = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/TimePhotoVideo";
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("SaveFolder", defaultFolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DIRECTORY = readSaveFolder(this);
        new File(DIRECTORY).mkdirs();
        setContentView(R.layout.activity_main_tab);

        findViewById(R.id.tab_photo).setOnClickListener(v -> startActivity(new Intent(this, AlbumListActivity.class)));
        findViewById(R.id.tab_video).setOnClickListener(v -> startActivity(new Intent(this, com.talvevo.video.MainActivity.class)));
        // After a recreate the fragment manager restores the grid, so adding it again would stack
        // a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.saved_grid) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.saved_grid, new ImageGridFragment2()).commit();
        }
        // Share handling runs only on the first creation, so rotating the screen does not stamp
        // the photos again.
        if (savedInstanceState == null) {
            handleShare(getIntent());
        }
    }

    private void handleShare(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                uris.addAll(list);
            }
        }
        // A video mime type sends the first resolvable item to the video screen, whatever its
        // extension.
        boolean videoType = intent.getType() != null && intent.getType().startsWith("video/");
        List<String> photos = new ArrayList<>();
        for (Uri uri : uris) {
            String path = toPath(this, uri);
            if (path == null) {
                continue;
            }
            if (videoType || path.toLowerCase().endsWith(".mp4")) {
                startActivity(new Intent(this, com.talvevo.video.MainActivity.class)
                        .putExtra(com.talvevo.video.MainActivity.EXTRA_VIDEO_PATH, path));
                return;
            }
            photos.add(path);
        }
        // Nothing to stamp when no Uri resolved to a photo path.
        if (photos.isEmpty()) {
            return;
        }
        // Loads the saved stamp settings before the task draws with them.
        ImageGridActivity.loadStampSettings(this);
        // The date serves only as the fallback for photos without an EXIF date; the outcome is
        // shown through showResult.
        new SaveOriginalImage(DIRECTORY, this, "", 0, new Date(), photos, new SaveOriginalImage.DelegateListener() {
            @Override
            public void onFinish(List<String> result, boolean isDiskFull) {
                SaveOriginalImage.showResult(MainTabActivity.this, isDiskFull);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A file Uri's path, or a content Uri's file path from the media store's DATA column.
     */
    public static String toPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any query failure, or a cursor with no rows, ends in null below.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // not a media store item
        }
        return null;
    }
}
