/*
 * Builds a thumbnail grid of the .jpg, .png, .jpeg and .mp4 files found directly in
 * MainTabActivity.DIRECTORY, newest first. onResume calls refreshData, which lists the folder on a
 * background thread and refills dataList. ImageAdapter serves dataList after a blank top row of
 * mNumColumns cells, so every position is shifted by that count and item ids equal dataList
 * indexes. The column count and cell height are set once, from the first layout pass that gives
 * the grid a usable width. A modal multi-choice action mode (ModeCallback) drives sharing and
 * deletion; deletion goes through a MediaStore confirmation whose result, request code 417,
 * removes the paths held in g_filesDeletePending.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.android.displayingbitmaps.util.ImageCache;
import com.example.android.displayingbitmaps.util.ImageLocal;
import com.example.android.displayingbitmaps.util.Utils;
import com.telvevel.timephotovideo.MainTabActivity;
import com.telvevel.timephotovideo.R;
import com.telvevel.timephotovideo.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Grid of the photos and videos in MainTabActivity.DIRECTORY. Thumbnails are loaded
 * asynchronously through ImageLocal with an ImageCache, and items can be shared or deleted
 * through a multi-choice action mode.
 */
public class ImageGridFragment2 extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ImageGridFragment2";
    private static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Thumbnail edge in pixels; it is the first decode size given to ImageLocal and the cell width
     * used to work out the column count.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageAdapter mAdapter;
    private ImageLocal mImageFetcher;
    /**
     * Paths shown by the grid, newest first. refreshData refills this object in place, and adapter
     * position p maps to index p - mNumColumns.
     */
    private ArrayList<String> dataList = new ArrayList<>();
    private ShareActionProvider mShareActionProvider;
    /**
     * Set to the same list object as dataList (a reference, not a copy) just before the detail
     * activity is opened, so later in-place refreshes of dataList are seen through it too.
     */
    public static ArrayList<String> g_tmpList = new ArrayList<>();
    /**
     * Paths the user confirmed for deletion, kept until the MediaStore result arrives; null means
     * no request is waiting.
     */
    List<String> g_filesDeletePending = null;
    GridView mGridView;
    ModeCallback mCallback,g_modecb=null;//g_modecb is the action mode callback used to clear the GridView selection once the delete request returns.

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageGridFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size2);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);


        // Created before the view exists so onCreateView can attach it; getCount returns 0 until
        // the column count is known.
        mAdapter = new ImageAdapter(getActivity());

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);

        cacheParams.setMemCacheSizePercent(0.1f);

        mImageFetcher = new ImageLocal(getActivity(), mImageThumbSize);
        // The cache is attached through the activity's fragment manager rather than the fragment
        // itself.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        // Clear the thumbnail cache once, on the first run
        if(readClearCacheRun()){


        }else{
            // The flag is committed before the cache is cleared, so any later onCreate, even in a
            // new process, takes the empty branch.
            saveClearCacheRun(true);
            mImageFetcher.clearCache();
        }
    }


    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    private void onShare() {

        // Checked ids are dataList indexes, because getItemId subtracts the spacer cells: with 3
        // columns, grid position 5 has id 2 and maps to dataList.get(2).
        long[] checkedIds = mGridView.getCheckedItemIds();
        if (checkedIds.length == 0) return;
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < checkedIds.length; i++) {
            paths.add(dataList.get((int)checkedIds[i]));
        }
        try {

                // Several files are sent with ACTION_SEND_MULTIPLE and the wildcard type, since a
                // selection can mix images and videos.
                if (paths.size() > 1) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> imageUris = new ArrayList<>();
                    for (String filepath : paths) {
                        imageUris.add((Tools.FilePathToUriOld(getActivity(), filepath)));
                    }
                    share.setType("*/*");
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    startActivity(Intent.createChooser(share, getString(R.string.share_files_to)));
                } else {
                    // An ".mp4" suffix in any case picks the video type. Any other single file
                    // is sent as image/jpg.
                    if (paths.get(0).toLowerCase().endsWith(".mp4")) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        Uri uri = Uri.fromFile(new File(paths.get(0)));
                        share.setType("video/mp4");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(share, getString(R.string.share_files_to)));
                    } else {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        Uri imageUri = Uri.fromFile(new File(paths.get(0)));
                        share.setType("image/jpg");
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        startActivity(Intent.createChooser(share, getString(R.string.share_files_to)));
                    }
                }


        } catch (Exception e){
            // Second attempt, same branching as above but with every Uri from
            // Tools.FilePathToUriNew; an exception thrown here is not caught in this method.
            if (paths.size() > 1) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> imageUris = new ArrayList<>();
                for (String filepath : paths) {
                    imageUris.add((Tools.FilePathToUriNew(getActivity(), filepath)));
                }
                share.setType("*/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(Intent.createChooser(share, getString(R.string.share_files_to)));
            } else {
                if (paths.get(0).toLowerCase().endsWith(".mp4")) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    Uri uri = (Tools.FilePathToUriNew(getActivity(), paths.get(0)));
                    share.setType("video/mp4");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, getString(R.string.share_files_to)));
                } else {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    Uri imageUri = (Tools.FilePathToUriNew(getActivity(), paths.get(0)));
                    share.setType("image/jpg");
                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(share, getString(R.string.share_files_to)));
                }
            }


        }
    }

    /**
     * Request code 417 is the one deleteFiles passes to startIntentSenderForResult; any other
     * result, or a cancel, leaves the pending list and selection as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Result of the MediaStore delete request: the user confirmed the deletion

        if (requestCode == 417 && resultCode == Activity.RESULT_OK) {

            try {
                // Posting to the main looper runs the update as a later main-thread message
                // instead of inside the result callback.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if(g_filesDeletePending!=null) {
                            // removeAll matches by string equality, so every occurrence of each
                            // pending path is dropped from the list.
                            dataList.removeAll(g_filesDeletePending);
                            g_filesDeletePending=null;
                            // Choices are cleared before the data change because checked ids are
                            // indexes; after removal they would point at different files.
                            mGridView.clearChoices();
                            mAdapter.notifyDataSetChanged();
                        }
                        if(g_modecb!=null) {

                            // Clears the grid choices, ends the action mode and resets the count
                            // text, then the stored callback is dropped so a later result cannot
                            // reuse it.
                            g_modecb.unSelectedAll();
                            g_modecb=null;

                        }
                    }
                });
            }catch (Exception e){}
        }

    }


    /**
     * Each path is mapped to its MediaStore content Uri by an exact match on the DATA column.
     * Paths ending in ".mp4" in any case are looked up in the video table and all others in the
     * images table. Paths with no matching row are left out of the request. createDeleteRequest
     * raises the system confirmation and reports back through onActivityResult with code 417. Any
     * exception is swallowed, so nothing is deleted and no result arrives.
     */
    private void deleteFiles(List<String> paths) {
        try {
            // The application context's resolver is used for the queries and is also the one
            // handed to createDeleteRequest.
            ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
            List<Uri> uriList = new ArrayList<>();
            for (String filepath : paths) {
                if (filepath.toLowerCase().endsWith(".mp4")) {
                    String[] projection = {MediaStore.Video.Media._ID};
                    String[] args = {filepath};
                    String selection = MediaStore.Video.Media.DATA + "=?";
                    // Exact match on the stored file path; a video the media store has not indexed
                    // gives no row.
                    Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, args, null);
                    if (cursor == null)
                        continue;
                    // Only the first matching row is used, even if several rows share the same
                    // path.
                    if (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                        uriList.add(uri);
                    }
                    cursor.close();
                } else {
                    String[] projection = {MediaStore.Images.Media._ID};
                    String[] args = {filepath};
                    String selection = MediaStore.Images.Media.DATA + "=?";
                    Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, args, null);
                    if (cursor == null)
                        continue;
                    if (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        uriList.add(uri);
                    }
                    cursor.close();
                }
            }

            // createDeleteRequest is the Android 11 (API 30) MediaStore call that shows the system
            // confirmation before it deletes the listed items.
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(contentResolver, uriList);
            // Starting it through the fragment routes the result to this fragment's
            // onActivityResult under code 417.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 417,
                    null, 0, 0, 0, null);

        } catch (Exception e){}

    }
    private void onBatchDelete() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            dialog.setMessage(R.string.askdelete);
            dialog.setTitle("");
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // The selection is read when Yes is pressed, not when the dialog opened, so
                    // the paths reflect what is checked at that moment.
                    long[] checkedIds = mGridView.getCheckedItemIds();
                    List<String> paths = new ArrayList<>();
                    for (int i = 0; i < checkedIds.length; i++) {
                        paths.add(dataList.get((int) checkedIds[i]));
                    }
                    // Both fields are set before the request starts, because onActivityResult
                    // reads them when the confirmation returns.
                    g_filesDeletePending=paths;
                    g_modecb=mCallback;
                    deleteFiles(paths);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog al = dialog.create();
            al.show();
        }
        catch (Exception e){}
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment2, container, false);
        // A fresh callback is made for each view creation, and mCallback always names the one
        // attached to the current grid.
        mCallback = new ModeCallback();
        mGridView = (GridView) v.findViewById(R.id.gridView);

        // In modal mode a long press starts the action mode, and later taps toggle checks instead
        // of calling onItemClick.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView.setMultiChoiceModeListener(mCallback);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before Honeycomb pause image loading on scroll to help with performance
                    if (!Utils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the
        // height of each view.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs only while no column count is set; e.g. width 1080, thumb 200,
                        // spacing 10 gives 1080 / 210 = 5 columns and a column width of 1080 / 5 -
                        // 10 = 206.
                        if (mAdapter.getNumColumns() == 0) {
                            final int numColumns = (int) Math.floor(
                                    mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                            // A zero-width first pass gives 0 columns; the listener then stays
                            // registered and tries again on the next layout.
                            if (numColumns > 0) {
                                final int columnWidth =
                                        (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                                // The column count is set first because setItemHeight calls
                                // notifyDataSetChanged, and getCount returns 0 while the count is
                                // 0.
                                mAdapter.setNumColumns(numColumns);
                                mAdapter.setItemHeight(columnWidth);

                                // The listener removes itself, so the column layout is computed
                                // once for the life of this view.
                                if (Utils.hasJellyBean()) {
                                    mGridView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                } else {
                                    mGridView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    }
                });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listing runs in the background, so the notify below redraws the old list with
        // loading re-enabled and the new list arrives in onPostExecute.
        refreshData();
        // Reverses the setExitTasksEarly(true) made in onPause.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        // Loading is unpaused first and then told to exit early, so no paused work is left waiting
        // while the fragment is hidden.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addImageCache in onCreate; the cache is closed only once the fragment is
        // destroyed.
        mImageFetcher.closeCache();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final Intent i = new Intent(getActivity(), ImageDetailActivity2.class);
        // The id is the dataList index of the tapped file; the detail activity reads it under the
        // key extra_image2.
        i.putExtra("extra_image2", (int) id);
        g_tmpList = dataList;
        if (Utils.hasJellyBean()) {
            ActivityOptions options =
                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            getActivity().startActivity(i, options.toBundle());
        } else {
            startActivity(i);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu2, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Shows MainTabActivity.DIRECTORY as the message, so the user can see which folder is
            // being listed.
            case R.id.action_about:
                // Show the folder the files are read from
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle("Folder path")
                        .setMessage(MainTabActivity.DIRECTORY)


                        .setNegativeButton(getString(R.string.ok), null)
                        .show();
                return true;
                default:
                    return super.onOptionsItemSelected(item);
        }

    }



    /**
     * Resolves dir under the external storage root and returns its direct subdirectories, skipping
     * names that start with a dot; one named Camera, in any case, is put first, and the rest keep
     * listFiles order.
     */
    private ArrayList<String> listAlldir(File dir) {
        ArrayList<String> dirs = new ArrayList<>();
        File directory = new File(Environment.getExternalStorageDirectory() + dir.getPath());
        // get all the files from a directory
        if (!directory.isDirectory()) return dirs;
        File[] fList = directory.listFiles();
        for (int i = 0; i < fList.length; i++) {
            if (fList[i].getName().substring(0, 1).equals(".")) continue;
            File file = new File(fList[i].getPath());
            if (file.isDirectory()) {
                if (file.getName().equalsIgnoreCase("Camera")) dirs.add(0, fList[i].getPath());
                else dirs.add(fList[i].getPath());
            }
        }
        return dirs;
    }

    private ArrayList<String> listAllfile(File dir, ArrayList<String> files) {

        // Only the direct children are read; subfolders are not searched.
        if (dir != null && dir.exists()) {
            File[] listOfFiles = dir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, and then
            // the list comes back unchanged.
            if (listOfFiles!=null) {
                Pair[] pairs = new Pair[listOfFiles.length];

                // 1. read date-modified for each file
                for (int i = 0; i < listOfFiles.length; i++) {
                    // Each lastModified is read once here, so the sort keys stay fixed while
                    // Arrays.sort compares them.
                    pairs[i] = new Pair(listOfFiles[i]);
                }

                // 2. Sort according to last modifed date of file.
                Arrays.sort(pairs);

                for (int i = 0; i < listOfFiles.length; i++) {
                    File f = pairs[i].f;
                    // Only these exact suffix spellings are accepted, so a name ending in .Jpg or
                    // .Mp4 is skipped.
                    if (f.getPath().endsWith(".jpg") || f.getPath().endsWith(".png") || f.getPath().endsWith(".jpeg") ||
                            f.getPath().endsWith(".JPG") || f.getPath().endsWith(".PNG") || f.getPath().endsWith(".JPEG")
                            || f.getPath().endsWith(".mp4") || f.getPath().endsWith(".MP4"))
                        files.add(0, f.getPath());
                }
            }
        }
        return files;
    }


    /**
     * Reads the folder off the main thread, then swaps the result into dataList on the main
     * thread.
     */
    private void refreshData() {
        new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<String> doInBackground(Void... objects) {
                ArrayList<String> cur = new ArrayList<>();
                // DIRECTORY is used as given, with no external-storage prefix, unlike listAlldir.
                listAllfile(new File(MainTabActivity.DIRECTORY), cur);
                return cur;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                // The contents are replaced rather than the object, so the adapter and g_tmpList
                // keep seeing the same list.
                dataList.clear();
                dataList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }


    /**
     * Holds a file with its modification time so files can be sorted by that time.
     */
    class Pair implements Comparable<Pair> {
        public final File f;
        public final long t;
        public Pair(File file) {
            f = file;
            // lastModified is 0 when the file no longer exists, which sorts it as the oldest.
            t = file.lastModified();
        }
        public int compareTo(Pair o) {
            // Long.compare orders by ascending time without the overflow a subtraction of two
            // longs could cause.
            return Long.compare(this.t, o.t);
        }
    }

    /**
     * The main adapter that backs the GridView. This is fairly standard except the number of
     * columns in the GridView is used to create a fake top row of empty views.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        /**
         * Height in pixels for thumbnail cells; 0 until setItemHeight runs.
         */
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        /**
         * Height given to the blank top-row cells.
         */
        private int mActionBarHeight = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            // Starts full-size in both directions; setItemHeight replaces it once the column width
            // is known.
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // Size + number of columns for top empty row
            if (getNumColumns() == 0) return 0;
            else return dataList.size() + mNumColumns;
        }

        @Override
        public Object getItem(int position) {
            // Spacer positions have no item; later positions map back into dataList.
            if (position < mNumColumns) return null;
            else return dataList.get(position - mNumColumns);
        }

        @Override
        public long getItemId(int position) {
            // Spacers all report id 0; other ids are dataList indexes, which onShare,
            // onBatchDelete and onItemClick rely on.
            if (position < mNumColumns) return 0;
            else return position - mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal ImageView and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks spacers so recycling never hands a spacer View to the thumbnail branch,
            // nor the other way round.
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            // getCheckedItemIds only returns ids when the adapter reports stable ids, so sharing
            // and deleting depend on this.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // First check if this is the top row
            if (position < mNumColumns) {
                if (convertView == null) {
                    // Spacers are plain Views, sized only by the layout params set below.
                    convertView = new View(mContext);
                }
                // Set empty view for the top row
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, mActionBarHeight));
                return convertView;
            }

            // Now handle the main ImageView thumbnails
            ImageView imageView;

            if (convertView == null) {
                // Inflated with no parent, so its layout params come from the setLayoutParams call
                // below.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.image_grid_video, null);
            }
            imageView = (ImageView) convertView.findViewById(R.id.ItemImage);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            convertView.setLayoutParams(mImageViewLayoutParams);
            TextView textView =  (TextView) convertView.findViewById(R.id.ItemText);
            // Only .mp4 files, in any case, get the duration label; other files hide it.
            if (dataList.get(position - mNumColumns).toLowerCase().endsWith(".mp4")) {

                textView.setVisibility(View.VISIBLE);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {MediaStore.Video.Media.DURATION};
                String[] selectionArgs =
                        {dataList.get(position - mNumColumns)};
                // Video lengths are cached in the preferences, keyed by file path
                String strDuration = readVideoLength(selectionArgs[0]);
                // readVideoLength returns an empty string for a path not yet cached, and that case
                // falls through to a MediaStore query.
                if(strDuration == null || strDuration.length()==0) {
                    Cursor cursor = mContext.getContentResolver().query(uri, projection,
                            MediaStore.Video.Media.DATA + "=?",
                            selectionArgs, null);
                    if (cursor != null) {
                        // If no row matches yet (a video the media store has not indexed),
                        // getLong throws into the empty catch and "0:00:00" is shown, uncached.
                        boolean found = cursor.moveToFirst();

                        long duration = 0;
                        try {
                            // DURATION is in milliseconds; dividing by 1000 gives whole seconds.
                            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
                        }catch(Exception e){}
                        cursor.close();

                        // e.g. 3725 s: 1 hour, 3725 % 3600 = 125 s gives 2 minutes, 3725 % 60 = 5
                        // seconds, shown as 1:02:05.
                        String length = String.format("%d:%02d:%02d",
                                TimeUnit.SECONDS.toHours(duration),
                                TimeUnit.SECONDS.toMinutes(duration % 3600),
                                TimeUnit.SECONDS.toSeconds(duration % 60));
                        // Only a value read from a real row is cached, so an unindexed video is
                        // queried again on its next bind.
                        if (found)
                            saveVideoLength(selectionArgs[0],length);
                        textView.setText(length);
                    }
                }else{
                    textView.setText(strDuration);
                }
            } else
                textView.setVisibility(View.INVISIBLE);
            // A recycled view can still carry the height from before setItemHeight ran, so the
            // current params are reapplied.
            if (convertView.getLayoutParams().height != mItemHeight) {
                convertView.setLayoutParams(mImageViewLayoutParams);
            }

            // Finally load the image asynchronously into the ImageView
            mImageFetcher.loadImage(dataList.get(position - mNumColumns), imageView);
            return convertView;



        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         */
        public void setItemHeight(int height) {
            // A repeat call with the same height does nothing, which avoids a needless redraw.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            // The fetcher now decodes at the column width instead of the thumbnail size from
            // onCreate.
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    /**
     * Runs the modal selection: it shows a custom title with a live count and maps the action
     * items to share, delete and select-all toggling.
     */
    private class ModeCallback implements GridView.MultiChoiceModeListener {
        private View mMultiSelectActionBarView;
        private TextView mSelectedCount;

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            android.view.MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.select_menu2, menu);
            // The custom view is inflated once and reused by every later action mode of this
            // callback.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.list_multi_select_actionbar2, null);
                mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.selected_conv_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            // The title view id comes from com.talvevo.video.R, not from this app's R.
            TextView textView = (TextView) mMultiSelectActionBarView.findViewById(com.talvevo.video.R.id.title);
            textView.setText(R.string.select_item);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // Fallback when onPrepareActionMode runs before onCreateActionMode has built the
            // custom view.
            if (mMultiSelectActionBarView == null) {

                ViewGroup customNav = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_multi_select_actionbar2, null);
                mode.setCustomView(customNav);
                mSelectedCount = (TextView) customNav.findViewById(R.id.selected_conv_count);
            }
            MenuItem item = menu.findItem(R.id.mul_select_adv);
            // Compares the checked count with the number of real files (getCount minus the spacer
            // cells) to pick the toggle's label.
            if (mGridView.getCheckedItemCount() == mAdapter.getCount() - mAdapter.getNumColumns()) {
                item.setTitle(R.string.action_deselect_all);
            } else {
                item.setTitle(R.string.action_select_all);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_share3:
                    onShare();

                    break;
                case R.id.action_delete3:
                    onBatchDelete();
                    break;
                case R.id.mul_select_adv:
                    // The same all-checked test decides whether the toggle clears or fills the
                    // selection.
                    if (mGridView.getCheckedItemCount() == mAdapter.getCount() - mAdapter.getNumColumns()) {

                        unSelectedAll();

                    } else {

                        selectedAll();
                    }
                    // Redraws the cells so their checked state is shown.
                    mAdapter.notifyDataSetChanged();
                    break;
                default:

                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // Clears the selection when the mode ends, so a new long press starts from nothing.
            mGridView.clearChoices();
        }


        @Override
        public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
            // Invalidating the mode calls onPrepareActionMode again, which updates the select-all
            // label.
            updateSeletedCount();
            mode.invalidate();
        }

        public void selectedAll() {
            // Starts after the spacer cells so only real files are checked; each setItemChecked
            // call in modal mode reports back through onItemCheckedStateChanged.
            for (int n = mAdapter.getNumColumns(); n < mAdapter.getCount(); n++) {

                if (!mGridView.isItemChecked(n))
                    mGridView.setItemChecked(n, true);
            }
            updateSeletedCount();
        }

        public void unSelectedAll() {
            mGridView.clearChoices();
            // clearChoices alone sends no callback; unchecking one file afterwards goes through
            // the modal listener with zero items checked, which ends the action mode.
            mGridView.setItemChecked(mAdapter.getNumColumns(), false);
            updateSeletedCount();
        }

        public void updateSeletedCount() {
            // mSelectedCount is set when the action mode is created or prepared, so this runs only
            // while a mode is active.
            mSelectedCount.setText(Integer.toString(mGridView.getCheckedItemCount()));
        }


    }
    private void saveClearCacheRun(boolean status) {

        // The same preferences file also holds the cached video lengths, keyed by file path.
        SharedPreferences prefs = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(status)
        editor.putInt("ClearCacheRun", 1);
        else
            editor.putInt("ClearCacheRun", 0);
        // commit writes synchronously, so the flag is stored before clearCache runs in onCreate.
        editor.commit();

    }
    private void saveVideoLength(String key,String value) {

        SharedPreferences prefs = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The file path itself is the key, and the formatted h:mm:ss text is the value.
        editor.putString(key,value);
        editor.commit();

    }
    private boolean readClearCacheRun() {
        SharedPreferences prefs = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);

        // A missing key reads as 0, i.e. false, so the first run clears the cache.
        return prefs.getInt("ClearCacheRun", 0)==0?false:true;
    }
    private String readVideoLength(String key) {
        SharedPreferences prefs = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);

        // The empty default is what getView treats as not yet cached.
        return prefs.getString(key, "");
    }
}
