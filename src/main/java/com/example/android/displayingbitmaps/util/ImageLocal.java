/*
 * Loads square thumbnails into image views on pool threads. loadImage keys each request by path
 * and size and tags the view with that key. It answers from the memory cache when it can, and
 * otherwise starts a BitmapWorkerTask. The task waits while work is paused, then tries the disk
 * cache and falls back to makeThumbnail, storing what it made. The pause and early-exit flags are
 * shared by every task, so setPauseWork and setExitTasksEarly reach tasks already running.
 * addImageCache must run before any load that should be cached; without it, every load decodes
 * afresh.
 */
package com.example.android.displayingbitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

/**
 * Loads thumbnails of local photos (sampled decode) and .mp4 videos (a frame) into ImageViews off
 * the UI thread, through an ImageCache, showing the loading image meanwhile.
 */
public class ImageLocal {
    private final Context mContext;
    /**
     * Side in pixels of the square thumbnail, and part of the cache key, so changing it makes
     * later loads miss thumbnails made at the old size.
     */
    private int mImageSize;
    private Bitmap mLoadingBitmap;
    private ImageCache mImageCache;
    /**
     * Read by worker threads without the lock. Once true, tasks not yet past their check return
     * null and finished ones leave the view alone.
     */
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    /**
     * Guards mPauseWork; paused tasks block on this monitor until setPauseWork(false) notifies
     * them.
     */
    private final Object mPauseWorkLock = new Object();

    public ImageLocal(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    public void setImageSize(int size) {
        mImageSize = size;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * Shows the cached thumbnail at once, or the loading image while a task makes it. The path
     * is kept as the view's tag: a recycled view's older load sees another tag and is dropped.
     */
    public void loadImage(String path, ImageView imageView) {
        if (path == null) {
            return;
        }
        // Example: path /x/a.jpg at size 200 gives key /x/a.jpg#200, so the same file at two sizes
        // is cached twice.
        final String key = path + "#" + mImageSize;
        // Set before the cache lookup, so any older task still bound to this view sees a different
        // tag and drops its result.
        imageView.setTag(key);
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Replaces whatever a recycled view still showed until the task delivers.
        imageView.setImageBitmap(mLoadingBitmap);
        // The pool executor lets thumbnails decode in parallel rather than one at a time on
        // AsyncTask's serial default.
        new BitmapWorkerTask(path, key, mImageSize, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Also releases paused tasks, so they reach the exit check and end instead of staying
        // blocked.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Wakes every blocked task; pausing needs no notify because tasks test the flag
                // before waiting.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
        }
    }

    private Bitmap makeThumbnail(String path, int size) {
        // Only the .mp4 suffix, in any letter case, takes the video route; every other path is
        // decoded as an image.
        if (path.toLowerCase().endsWith(".mp4")) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            // A frame the platform cannot read gives null, which leaves the loading image in the
            // view.
            return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, size, size);
        }
        // The size is passed as both width and height, so a larger file decodes to at least that
        // size on each side.
        return ImageResizer.decodeSampledBitmapFromFile(path, size, size, mImageCache, mContext);
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private final String mKey;
        private final int mSize;
        private final ImageView mImageView;

        BitmapWorkerTask(String path, String key, int size, ImageView imageView) {
            mPath = path;
            mKey = key;
            mSize = size;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // A cancelled task leaves the wait loop; an interrupt ends the task with no
                // bitmap.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            // Skips the decode when the view has since been given another key, as happens when a
            // grid recycles it.
            if (mExitTasksEarly || !mKey.equals(mImageView.getTag())) {
                return null;
            }
            // The disk lookup runs here, off the UI thread, since loadImage checks only memory.
            Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(mKey);
            if (bitmap == null) {
                bitmap = makeThumbnail(mPath, mSize);
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(mKey, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Checked again on the UI thread because the view may have been rebound while the
            // decode ran.
            if (bitmap != null && !mExitTasksEarly && mKey.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
