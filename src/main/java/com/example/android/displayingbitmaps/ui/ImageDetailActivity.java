/*
 * Turns a grid index into a file path through ImageGridFragment.g_tmpList. An .mp4 is handed to
 * the video screen. Any other file is decoded near screen size, stamped on a mutable copy and
 * shown. The save button runs SaveOriginalImage on the shared thread pool. The static fields below
 * are read by GlTimestampFilter on every frame it draws.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.daasuu.mp4compose.filter.GlTimestampFilter;
import com.example.android.displayingbitmaps.util.ImageResizer;
import com.telvevel.timephotovideo.MainTabActivity;
import com.telvevel.timephotovideo.R;
import com.telvevel.timephotovideo.SaveOriginalImage;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One photo of the album grid (extra "extra_image", an index into ImageGridFragment.g_tmpList)
 * with its stamp drawn as it will be saved, and a button that saves it stamped. A video item
 * opens the video screen instead. Also holds the stamp settings that every stamp draws with.
 */
public class ImageDetailActivity extends Activity {
    public static final String EXTRA_IMAGE = "extra_image";

    /**
     * Alphas sit in the top byte so the filter can OR them onto a 24-bit color: 0xff<<24 is
     * opaque, 0x7f<<24 about half, and 0 fully transparent.
     */
    public static int s_textAlpha = 0xff << 24;
    public static int s_textShadowAlpha = 0x7f << 24;
    public static int s_backgroundAlpha = 0;
    public static int s_backgroundColor = 0xff << 24;
    /**
     * A negative value lets the filter place the logo from the text position: top right when the
     * text is at the bottom, otherwise bottom right.
     */
    public static int _logoPosition = -1;
    /**
     * Multiplies the 16% of each frame side that the filter allows for the logo box.
     */
    public static float s_watermarkSize = 1.0f;
    public static Bitmap g_selectedLogoImage = null;
    public static float g_logoAlpha = 1.0f;
    /**
     * The filter draws this bitmap. While it is null, no logo is drawn.
     */
    public static Bitmap g_selectedLogoImageWithAlpha = null;
    public static int g_logoImageFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to index 0.
        final String path = ImageGridFragment.g_tmpList.get(getIntent().getIntExtra(EXTRA_IMAGE, 0));
        // The extension test ignores case. finish keeps this screen out of the back stack.
        if (path.toLowerCase().endsWith(".mp4")) {
            startActivity(new Intent(this, com.talvevo.video.MainActivity.class)
                    .putExtra(com.talvevo.video.MainActivity.EXTRA_VIDEO_PATH, path));
            finish();
            return;
        }
        setContentView(R.layout.activity_image_detail);
        // Runs before the filter is built, because its constructor reads size, font and color
        // once.
        ImageGridActivity.loadStampSettings(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap photo = ImageResizer.decodeSampledBitmapFromFile(path, metrics.widthPixels, metrics.heightPixels, null, this);
        if (photo != null) {
            // Canvas needs a mutable bitmap, so the stamp is drawn on an ARGB_8888 copy. A null
            // decode leaves the view empty but the button still works.
            photo = photo.copy(Bitmap.Config.ARGB_8888, true);
            new GlTimestampFilter(this).draw(new Canvas(photo), SaveOriginalImage.readDateTaken(path, new Date()));
            ((ImageView) findViewById(R.id.detail_image)).setImageBitmap(photo);
        }

        // Each tap starts a separate task for this one path, so repeated taps run saves in
        // parallel. onFinish reports the result, including a full disk.
        findViewById(R.id.detail_save).setOnClickListener(v ->
                new SaveOriginalImage(MainTabActivity.DIRECTORY, this, "", 0, new Date(), Collections.singletonList(path),
                        new SaveOriginalImage.DelegateListener() {
                            @Override
                            public void onFinish(List<String> result, boolean isDiskFull) {
                                SaveOriginalImage.showResult(ImageDetailActivity.this, isDiskFull);
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }
}
