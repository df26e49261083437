/*
 * Stand-in for the mp4compose library's composer (the library is not served, and Android's
 * MediaCodec/OpenGL pipeline does not run under Robolectric). It decodes the source MP4's video
 * track frame by frame with jcodec, draws each frame through a GlOverlayFilter at that frame's
 * real time (the create time plus the frame's time), and encodes the frames into a new MP4 with
 * jcodec. Video track only: sound is not copied.
 */
package com.daasuu.mp4compose.composer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.daasuu.mp4compose.filter.GlOverlayFilter;

import org.jcodec.api.android.AndroidFrameGrab;
import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.api.android.BitmapWithMetadata;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;

import java.io.File;
import java.util.Date;

public class Mp4Composer {
    public interface Listener {
        void onCompleted();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private Date createTime = new Date();
    private GlOverlayFilter filter;
    private Listener listener;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer createTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public Mp4Composer filter(GlOverlayFilter filter) {
        this.filter = filter;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Composes on a worker thread and reports on the main thread. A failure leaves no output file.
     */
    public void start() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                compose();
                main.post(listener::onCompleted);
            } catch (Exception e) {
                new File(destPath).delete();
                main.post(() -> listener.onFailed(e));
            }
        }, "Mp4Composer").start();
    }

    private void compose() throws Exception {
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(srcPath))) {
            AndroidFrameGrab grab = AndroidFrameGrab.createAndroidFrameGrab(in);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            int fps = Math.max(1, (int) Math.round(meta.getTotalFrames() / meta.getTotalDuration()));
            AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(new File(destPath), fps);
            for (BitmapWithMetadata frame; (frame = grab.getFrameWithMetadata()) != null; ) {
                Bitmap bitmap = frame.getBitmap();
                if (filter != null) {
                    filter.draw(new Canvas(bitmap), new Date(createTime.getTime() + Math.round(frame.getTimestamp() * 1000)));
                }
                encoder.encodeImage(bitmap);
            }
            encoder.finish();
        } finally {
            if (filter != null) {
                filter.release();
            }
        }
    }
}
