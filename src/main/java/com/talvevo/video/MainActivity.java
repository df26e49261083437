/*
 * Video screen that plays one video with the stamp preview over it and saves a stamped copy. The
 * video comes from the launching intent's extra or from the picker. open reads the video's size
 * and creation time, hands them to TimeView and starts playback. onResume copies the saved stamp
 * settings into the public static fields here on every return to the screen. save runs Mp4Composer
 * with a GlTimestampFilter and the creation time from open, then registers the output with the
 * media scanner.
 */
package com.talvevo.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.VideoView;

import com.daasuu.mp4compose.composer.Mp4Composer;
import com.daasuu.mp4compose.filter.GlTimestampFilter;
import com.example.android.displayingbitmaps.ui.ImageDetailActivity;
import com.example.android.displayingbitmaps.ui.ImageGridActivity;
import com.telvevel.timephotovideo.MainTabActivity;
import com.telvevel.timephotovideo.SaveOriginalImage;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Video screen: plays a picked (or handed) video with its stamp previewed by TimeView over it, and
 * saves a copy with every frame stamped at its real time into the save folder.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_VIDEO_PATH = "video_path";
    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    static final int REQUEST_PICK_VIDEO = 0x66;

    // The saved stamp settings, as TimeView reads them; filled on resume.
    public static float _textSize = ImageGridActivity.DEFAULT_FONTSIZE;
    public static String _textFont = "";
    public static int _textColor = Color.WHITE;
    public static String _textFormat = ImageGridActivity.DEFAULT_TIMEFORMAT;
    public static int _textPosition = ImageGridActivity.POSITION_BOTTOMRIGHT;
    public static int _textEdge = 0;
    public static String s_customText = "";
    /**
     * Alpha values sit in the top byte, as in an ARGB color: 0xff << 24 is fully opaque and 0x7f
     * << 24 about half.
     */
    public static int s_textAlpha = 0xff << 24;
    public static int s_textShadowAlpha = 0x7f << 24;
    public static int s_backgroundColor = 0xff << 24;
    public static int s_backgroundAlpha = 0;
    public static Bitmap g_selectedLogoImageWithAlpha = null;
    public static float s_watermarkSize = 1.0f;
    public static int _logoPosition = -1;

    private String videoPath;
    private Date createTime = new Date();
    private VideoView videoView;
    private TimeView timeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = findViewById(R.id.video_view);
        timeView = findViewById(R.id.time_view);
        findViewById(R.id.video_pick).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("video/*"), REQUEST_PICK_VIDEO));
        findViewById(R.id.video_save).setOnClickListener(v -> save());
        // A path handed over by the main screen for a shared video opens at once; otherwise the
        // screen waits for a pick.
        String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        if (path != null) {
            open(path);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _textSize = ImageGridActivity.readTextSize(this);
        _textFont = ImageGridActivity.readTextFont(this);
        _textColor = ImageGridActivity.readTextColor(this);
        _textFormat = ImageGridActivity.readTextFormat(this);
        _textPosition = ImageGridActivity.readTextPosition(this);
        _textEdge = ImageGridActivity.readTextEdgeMode(this);
        s_customText = ImageGridActivity.readCustomText(this);
        // Fills ImageDetailActivity's static settings, which the lines below copy, so this call
        // must come before them.
        ImageGridActivity.loadStampSettings(this);
        s_textAlpha = ImageDetailActivity.s_textAlpha;
        s_textShadowAlpha = ImageDetailActivity.s_textShadowAlpha;
        s_backgroundColor = ImageDetailActivity.s_backgroundColor;
        s_backgroundAlpha = ImageDetailActivity.s_backgroundAlpha;
        g_selectedLogoImageWithAlpha = ImageDetailActivity.g_selectedLogoImageWithAlpha;
        s_watermarkSize = ImageDetailActivity.s_watermarkSize;
        _logoPosition = ImageDetailActivity._logoPosition;
        // Redraws the preview so settings changed on another screen show on return.
        timeView.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // A Uri the store cannot map to a file path is ignored, and the current video stays.
            String path = MainTabActivity.toPath(this, data.getData());
            if (path != null) {
                open(path);
            }
        }
    }

    /**
     * Plays the video and sizes the stamp preview from its width, height and create time (the
     * file's time where the video gives none).
     */
    void open(String path) {
        videoPath = path;
        int width = 0;
        int height = 0;
        // The file's modification time is the fallback; it is replaced below only when the
        // container's date parses.
        createTime = new Date(new File(path).lastModified());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing width or height reads as 0. A non-numeric one throws and leaves the
            // remaining values at their defaults.
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null) {
                // The trailing Z marks UTC, so the zone is set to UTC rather than the device's
                // zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                createTime = format.parse(date);
            }
        } catch (RuntimeException | ParseException e) {
            // keep what was read, and the file's time
        } finally {
            try {
                // A failure here is swallowed so the preview and playback below still happen.
                retriever.release();
            } catch (Exception e) {
                // nothing to free
            }
        }
        timeView.setVideoWidth(width);
        timeView.setVideoHeight(height);
        timeView.setCreateTime(createTime);
        // Layout is requested because the preview's measured size depends on the new video width
        // and height.
        timeView.requestLayout();
        timeView.invalidate();
        videoView.setVideoPath(path);
        videoView.start();
    }

    private static int parseInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Writes a stamped copy into the save folder, then makes it known to the media store. The
     * stamp settings are those onResume loaded.
     */
    void save() {
        if (videoPath == null) {
            return;
        }
        // Recreates the folder in case it is gone since the main screen made it.
        new File(MainTabActivity.DIRECTORY).mkdirs();
        // The name comes from the moment of saving, not the video's time, with a numbered suffix
        // when that name exists.
        final String outPath = SaveOriginalImage.newFile(MainTabActivity.DIRECTORY, new Date(), ".mp4").getPath();
        // Passes the creation time read in open, so the stamp runs from the video's own time
        // rather than the save time.
        new Mp4Composer(videoPath, outPath).createTime(createTime).filter(new GlTimestampFilter(this))
                .listener(new Mp4Composer.Listener() {
                    @Override
                    public void onCompleted() {
                        // Scanning makes the new file visible to media store queries, such as the
                        // saved-file grid's.
                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{outPath}, new String[]{"video/mp4"}, null);
                        SaveOriginalImage.showResult(MainActivity.this, false);
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_LONG).show();
                    }
                }).start();
    }
}
