/*
 * Lists the device's photo albums with a cover thumbnail, name and photo count, and opens
 * ImageGridActivity for a tapped album. Albums arrive through a callback from DeviceImageManager.
 * The album whose photos sit in the app's save folder is moved to the end, and the same Vector
 * then backs both the adapter rows and the click handler. A thumbnail fetcher with an image cache
 * is set up in onCreate, then paused, flushed and closed over the activity lifecycle.
 */
package com.telvevel.timephotovideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.example.android.displayingbitmaps.ui.ImageGridActivity;
import com.example.android.displayingbitmaps.util.ImageCache;
import com.example.android.displayingbitmaps.util.ImageLocal;

import java.io.File;
import java.util.Vector;

public class AlbumListActivity extends FragmentActivity {
    private static final String IMAGE_CACHE_DIR = "thumbs";
    ListView list;
    Vector<PhoneAlbum> _albums;
    private ImageLocal mImageFetcher;

    private int mImageThumbSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        mImageThumbSize = 120;

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.01f); // Set memory cache to 1% of app memory

        mImageFetcher = new ImageLocal(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        list = (ListView) findViewById(R.id.list);
        // The list stays empty until onComplete sets the adapter; onError does nothing, so after a
        // failure the list stays empty.
        DeviceImageManager.getPhoneAlbums(this, new OnPhoneImagesObtained() {
                    @Override
                    public void onComplete(Vector<PhoneAlbum> albums) {
                        _albums = albums;
                        try {
                            String saveFolder = MainTabActivity.readSaveFolder(AlbumListActivity.this);
                            PhoneAlbum albumMatch = null;
                            for (PhoneAlbum album : albums) {
                                // check if save folder
                                String imgFile = album.getAlbumPhotos().get(0).getPhotoUri();
                                if (new File(imgFile).getParent().equalsIgnoreCase(saveFolder)) {
                                    albumMatch = album;
                                    break;
                                }
                            }
                            if (albumMatch != null) {// 末尾へ
                                // Removing and re-adding moves the save-folder album to the end of
                                // the same Vector held in _albums.
                                albums.remove(albumMatch);
                                albums.add(albumMatch);
                            }
                        } catch (Exception ex) {
                        }
                        // The adapter shows _albums itself, so row positions and click positions
                        // index one list.
                        CustomListAdapter adapter = new CustomListAdapter(AlbumListActivity.this, _albums);
                        list.setAdapter(adapter);
                    }

                    @Override
                    public void onError() {
                    }
                }
        );

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped album's id and the folder of its first photo go to the grid as the
                // extras "album_id" and "album_folder".
                final Intent i = new Intent(AlbumListActivity.this, ImageGridActivity.class);
                i.putExtra("album_id", _albums.get(position).getId());
                String imgFile = _albums.get(position).getAlbumPhotos().get(0).getPhotoUri();
                i.putExtra("album_folder", new File(imgFile).getParent());
                startActivity(i);
            }
        });
    }

    public class CustomListAdapter extends ArrayAdapter<PhoneAlbum> {
        private final Activity context;
        private Vector<PhoneAlbum> albums;

        public CustomListAdapter(Activity context, Vector<PhoneAlbum> albums) {
            super(context, R.layout.mylist, albums);
            this.context = context;
            this.albums = albums;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.mylist, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.item);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            TextView albumCount = (TextView) rowView.findViewById(R.id.textView1);

            txtTitle.setText(albums.get(position).getName());
            // Concatenating with "" passes a String; an int given to setText would be read as a
            // string resource id.
            albumCount.setText("" + albums.get(position).getAlbumPhotos().size());
            mImageFetcher.loadImage(albums.get(position).getCoverUri(), imageView);
            return rowView;
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The home (up) button closes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher run its tasks again after onPause told it to exit early.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause the fetcher is unpaused, told to exit pending tasks early, and its cache is
        // flushed; onResume undoes the early exit, and onDestroy closes the cache.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }
}
