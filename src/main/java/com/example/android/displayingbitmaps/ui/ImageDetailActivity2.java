/*
 * Reads the index extra (0 if absent), looks the path up in ImageGridFragment2.g_tmpList and shows
 * the file in the layout's video view or image view.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.example.android.displayingbitmaps.util.ImageResizer;
import com.telvevel.timephotovideo.R;

/**
 * One saved file (extra "extra_image2", an index into ImageGridFragment2.g_tmpList): a photo
 * shown sampled to the screen, or a video played.
 */
public class ImageDetailActivity2 extends Activity {
    public static final String EXTRA_IMAGE = "extra_image2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail2);
        String path = ImageGridFragment2.g_tmpList.get(getIntent().getIntExtra(EXTRA_IMAGE, 0));
        // Any-case .mp4 goes to the VideoView, which is hidden until made visible here and starts
        // playing at once.
        if (path.toLowerCase().endsWith(".mp4")) {
            VideoView videoView = findViewById(R.id.detail_video);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(path);
            videoView.start();
        } else {
            // Screen size bounds the decode, so a large photo is sampled down. A failed decode
            // passes null, which leaves the view blank.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            ((ImageView) findViewById(R.id.detail_image)).setImageBitmap(
                    ImageResizer.decodeSampledBitmapFromFile(path, metrics.widthPixels, metrics.heightPixels, null, this));
        }
    }
}
