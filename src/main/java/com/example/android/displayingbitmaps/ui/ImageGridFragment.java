/*
 * Shows the photos and MP4 videos of one folder as a grid of square thumbnails, lets the user
 * multi-select them, and hands the selection to a background saver that adds a timestamp. onCreate
 * sets up the thumbnail loader and its cache, then settles the folder from the host activity. Each
 * onResume calls refreshData, which lists matching files off the main thread and refills dataList,
 * the list that the adapter, the selection code and the detail screen all read. The adapter pads
 * the grid with one row of empty cells, so a grid position minus the column count is the index
 * into dataList. That index is also the item id. The column count, and with it the grid, stays
 * empty until the first layout measures the grid's width.
 */
package com.example.android.displayingbitmaps.ui;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.android.displayingbitmaps.util.ImageCache;
import com.example.android.displayingbitmaps.util.ImageLocal;
import com.example.android.displayingbitmaps.util.Utils;
import com.telvevel.timephotovideo.MainTabActivity;
import com.telvevel.timephotovideo.R;
import com.telvevel.timephotovideo.SaveOriginalImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class ImageGridFragment extends Fragment
		implements
			AdapterView.OnItemClickListener,
			DirectoryChooserFragment.OnFragmentInteractionListener {
	private static final String TAG = "ImageGridFragment";

	/**
	 * Subfolder name given to ImageCacheParams for the stored thumbnails.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Thumbnail size and spacing in pixels, read from dimension resources; onGlobalLayout divides
	 * the grid width by their sum to get the column count.
	 */
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	private ImageLocal mImageFetcher;

	private DirectoryChooserFragment mDialog;
	private final static int REQUEST_DIRECTORY = 0;

	/**
	 * File paths in display order, newest first. Only onPostExecute in refreshData changes it, on
	 * the main thread; ids from the grid index straight into it.
	 */
	private ArrayList<String> dataList = new ArrayList<String>();
	public final String DCIM = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			.toString();
	/**
	 * Starting folder, replaced in onCreate by the activity's folder and later by
	 * onSelectDirectory.
	 */
	public String DIRECTORY = DCIM + "/Camera";
	/**
	 * Hand-off to ImageDetailActivity: onItemClick assigns dataList itself to it, not a copy, so
	 * later refreshes show through.
	 */
	public static ArrayList<String> g_tmpList = new ArrayList<String>();
	GridView mGridView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		mAdapter = new ImageAdapter(getActivity());

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), IMAGE_CACHE_DIR);

		cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of
													// app memory

		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageLocal(getActivity(), mImageThumbSize);
		// Drawable shown in a cell until its thumbnail is loaded.
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);

		// clear cache (one time)
		if (readClearCacheRun() == false) {
			saveClearCacheRun(true);
			mImageFetcher.clearCache();
		}

		// A null folder from the activity falls back to DCIM/Camera.
		DIRECTORY = ((ImageGridActivity) getActivity()).getAlbum_folder();
		if (DIRECTORY == null) {
			DIRECTORY = DCIM + "/Camera";
		}

		File file_directory = new File(DIRECTORY);
		// A missing folder is created. If mkdirs fails, the code falls back to DCIM/Camera and
		// creates that instead; after a successful mkdirs the second check finds the folder and
		// does nothing.
		if (!file_directory.exists()) {
			if (!file_directory.mkdirs())
				DIRECTORY = DCIM + "/Camera";
			File default_directory = new File(DIRECTORY);
			if (!default_directory.exists()) {
				default_directory.mkdirs();
			}

		}
	}

	/**
	 * Pairs a file with its last-modified time, read once in the constructor, so the sort compares
	 * fixed values rather than querying the disk at each comparison.
	 */
	class Pair implements Comparable<Pair> {

		public final File f;
		public final long t;

		public Pair(File file) {
			f = file;
			t = file.lastModified();
		}

		public int compareTo(Pair o) {
			// Ascending, so the oldest file sorts first; Long.compare avoids the overflow that
			// subtracting two longs could cause.
			return Long.compare(t, o.t);
		}
	};

	public void onAddTime() {
		// Because hasStableIds is true, these are the adapter's ids, which getItemId makes
		// dataList indexes; for example, position 7 with 3 columns gives id 4.
		long _checked_album_ids[] = mGridView.getCheckedItemIds();
		Date date = new Date();
		List<String> dstList = new ArrayList<String>();
		for (long id : _checked_album_ids) {
			dstList.add(dataList.get((int) (id)));
		}

		// With nothing checked, an alert asks for a selection and no save starts.
		if (dstList.size() == 0) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
					getActivity(), AlertDialog.THEME_HOLO_LIGHT);
			dlgAlert.setMessage("Please select photos to add timestamp");
			dlgAlert.setTitle("");
			dlgAlert.setNeutralButton(R.string.ok, null);
			dlgAlert.create().show();
			return;
		}
		// This keeps the screen awake while the save runs in the background. onFinish clears the
		// flag on every path, including a full disk, while the screen is still there.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// One Date is taken for the whole batch, and output goes to MainTabActivity.DIRECTORY, not
		// this fragment's folder. The thread pool executor keeps the save from queueing behind the
		// serial executor that refreshData's execute() uses.
		new SaveOriginalImage(MainTabActivity.DIRECTORY,getActivity(),"",0,date,dstList, new SaveOriginalImage.DelegateListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onFinish(List<String> result, boolean isDiskFull) {
				// The copies are saved; a screen closed meanwhile has nothing left to tell.
				if (!isAdded())
					return;
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				SaveOriginalImage.showResult(getActivity(), isDiskFull);
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	ModeCallback mCallback;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_grid_fragment,
				container, false);

		mCallback = new ModeCallback();
		mGridView = (GridView) v.findViewById(R.id.gridView);
		// In multiple-modal mode, checking an item starts an action mode driven by ModeCallback.
		mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);        
		mGridView.setMultiChoiceModeListener(mCallback);   
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Before Honeycomb pause image loading on scroll to help
					// with performance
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

		// This listener is used to get the final width of the GridView and then
		// calculate the
		// number of columns and the width of each column. The width of each
		// column is variable
		// as the GridView has stretchMode=columnWidth. The column width is used
		// to set the height
		// of each view so we get nice square thumbnails.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// A column count of zero means the grid has not been measured yet, so this
						// work runs only until one count sticks.
						if (mAdapter.getNumColumns() == 0) {
							// For example, a width of 1080 with thumbnails of 100 and spacing of 8
							// gives 1080 / 108 = 10 columns, and a column width of 1080 / 10 - 8 =
							// 100, used as the cell height for square cells.
							final int numColumns = (int) Math.floor(mGridView
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							// Before the first real layout the width is 0, which gives zero
							// columns; the listener then stays attached to try again on the next
							// layout.
							if (numColumns > 0) {
								final int columnWidth = (mGridView.getWidth() / numColumns)
										- mImageThumbSpacing;
								mAdapter.setNumColumns(numColumns);
								mAdapter.setItemHeight(columnWidth);

								// removeOnGlobalLayoutListener exists from API 16 onward; older
								// releases only have the deprecated name.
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
		// The list is reloaded on every resume, so files added while the screen was away appear.
		// Exit-early is cleared here because onPause sets it.
		refreshData();
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears any fling pause so loading is not left blocked, marks tasks to exit early, and
		// writes the cache out before the screen goes away.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with addImageCache in onCreate.
		mImageFetcher.closeCache();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
		// The id is already a dataList index (see getItemId), and the detail screen reads the
		// paths through g_tmpList.
		i.putExtra("extra_image", (int) id);
		g_tmpList = dataList;
		// On Jelly Bean and later, the new screen scales up from the tapped cell's bounds.
		if (Utils.hasJellyBean()) {
			// makeThumbnailScaleUpAnimation() looks kind of ugly here as the
			// loading spinner may
			// show plus the thumbnail image in GridView is cropped. so using
			// makeScaleUpAnimation() instead.
			ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v,
					0, 0, v.getWidth(), v.getHeight());
			getActivity().startActivity(i, options.toBundle());
		} else {
			startActivity(i);
		}

	}

	/**
	 * The main adapter that backs the GridView. This is fairly standard except
	 * the number of columns in the GridView is used to create a fake top row of
	 * empty views as we use a transparent ActionBar and don't want the real top
	 * row of images to start off covered by it.
	 */
	private class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private int mActionBarHeight = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		}

		@Override
		public int getCount() {
			// Size + number of columns for top empty row
			return mNumColumns == 0 ? 0 : dataList.size() + mNumColumns;

		}

		@Override
		public Object getItem(int position) {
			// Padding cells have no item; any other position maps to dataList at position minus
			// the column count.
			return position < mNumColumns ? null : dataList.get(position
					- mNumColumns);
		}

		@Override
		public long getItemId(int position) {
			// For example, position 3 with 3 columns gives id 0, the first path; padding cells
			// also report 0.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of empty
			// views
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// A separate type for padding keeps recycled blank views from being handed to
			// thumbnail cells, and the reverse.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// First check if this is the top row
			if (position < mNumColumns) {
				// A recycled view here is always a padding view, because of the view types, so it
				// only needs its height reset.
				if (convertView == null) {
					convertView = new View(mContext);
				}
				// Set empty view with height of ActionBar
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, mActionBarHeight));
				return convertView;
			}

			// Now handle the main ImageView thumbnails

			if (convertView == null) { // if it's not recycled, instantiate and
										// initialize
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.image_grid_video, null);

			}
			// Each thumbnail cell comes from image_grid_video and holds an image and a text label.
			ImageView iv = (ImageView) convertView.findViewById(R.id.ItemImage);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setLayoutParams(mImageViewLayoutParams);
			TextView tv = (TextView) convertView.findViewById(R.id.ItemText);
			// The lower-cased check matches ".mp4" in any case. Other files hide the label with
			// INVISIBLE, which keeps its space in the cell.
			if (dataList.get(position - mNumColumns).toLowerCase().endsWith(".mp4")) {
				tv.setVisibility(View.VISIBLE);

				Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String[] projection = { MediaStore.Video.Media.DURATION };

				String[] arg = { dataList.get(position - mNumColumns) };

				// Video durations are cached in preferences, keyed by file path
				String len = readVideoLength(arg[0]);
				if (len == null || len.length() == 0) {
					// Looks up the MediaStore row whose DATA column equals this exact path.
					Cursor cursor = mContext.getContentResolver().query(uri,
							projection,
							MediaStore.Video.Media.DATA + "=?", arg, null);
					if (cursor != null) {
						// Whether a row exists is recorded before the read, because the catch
						// below cannot tell a missing row from a missing column.
						boolean found = cursor.moveToFirst();
						long duration = 0l;
						try {
							// MediaStore gives milliseconds and this converts to whole seconds. A
							// missing row (a video not indexed yet) or column falls back to 0, and
							// that "0:00:00" is shown but not cached.
							duration = cursor.getLong(cursor
									.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
						} catch (Exception e) {
							duration = 0l;
						}
						cursor.close();
						// For example, 3725 seconds gives 3725 / 3600 = 1 hour, 125 / 60 = 2
						// minutes and 5 seconds, shown as "1:02:05".
						String hhmmss = String.format("%d:%02d:%02d", duration
								/ 3600, duration % 3600 / 60, (duration % 60));
						if (found)
							saveVideoLength(arg[0], hhmmss);
						tv.setText(hhmmss);
					}
				} else {
					tv.setText(len);
				}
			} else {
				tv.setVisibility(View.INVISIBLE);
			}

			if (convertView.getLayoutParams().height != mItemHeight) {
				convertView.setLayoutParams(mImageViewLayoutParams);
			}

			// Loads the thumbnail for this path into iv, sized by setImageSize.
			mImageFetcher.loadImage(
					dataList.get(position - mNumColumns), iv);

			return convertView;

		}

		/**
		 * Sets the item height. Useful for when we know the column width so the
		 * height can be set to match.
		 * 
		 * @param height
		 */
		public void setItemHeight(int height) {
			// An unchanged height returns early, which skips a new params object and a full
			// redraw.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			// A new params object carries the new height to every cell, which getView applies when
			// it binds a view.
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, mItemHeight);
			// The loader is told the cell size so thumbnails match the column width.
			mImageFetcher.setImageSize(height);
			notifyDataSetChanged();
		}

		/**
		 * This does not redraw by itself. onGlobalLayout always follows it with setItemHeight,
		 * whose notifyDataSetChanged makes getCount pick up the new padding row.
		 */
		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_setting : {

				((ImageGridActivity) getActivity()).showTimeSettingDlg();
				return true;
			}
			// Checking the first real cell starts the selection action mode; clearChoices then
			// unchecks everything, so the bar opens with a count of 0. The count label exists by
			// then because starting the mode ran onCreateActionMode.
			case R.id.mul_select : {
				mGridView.setItemChecked(mAdapter.getNumColumns(),true);
				mGridView.clearChoices();
				mCallback.updateSeletedCount();
				return true;
			}
			
			default : {
				return super.onOptionsItemSelected(item);
			}

		}

	}

	private void SelectFolder() {
		String selector_title = getString(R.string.open_folder_label);

		DirectoryChooserConfig config = DirectoryChooserConfig.create(
				"NewFolder", DIRECTORY, false, true);
		mDialog = DirectoryChooserFragment.newInstance(config);
		mDialog.setDirectoryChooserListener(this);
		mDialog.setmEnableCreateFolder(false);
		mDialog.setmTitle(selector_title);
		mDialog.show(getActivity().getFragmentManager(), null);		
	}
	@Override
	public void onSelectDirectory(String result) {
		// The chosen path becomes the folder, is stored under "OpenFolder", and the grid is
		// reloaded from it.
		DIRECTORY = result;
		saveOpenFolder(DIRECTORY, getActivity());
		refreshData();
		mDialog.dismiss();
		
	}

	@Override
	public void onCancelChooser() {
		mDialog.dismiss();
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DIRECTORY && resultCode == 1) {
			final String dir = data.getStringExtra("selected_dir");
			System.out.print(dir);
		}
	}

	private void refreshData() {

		// The listing runs in doInBackground, and dataList is only touched in onPostExecute on the
		// main thread, so the adapter never sees a half-built list.
		new AsyncTask<Void, Void, ArrayList<String>>() {

			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				ArrayList<String> dir = new ArrayList<String>();
				File file_directory;
				
					file_directory = new File(DIRECTORY);
					dir = listAllfile(file_directory, dir);

				return dir;
			}

			@Override
			protected void onPostExecute(ArrayList<String> dir) {
				// The list is refilled in place, so the adapter and g_tmpList keep pointing at the
				// same object.
				dataList.clear();
				dataList.addAll(dir);
				mAdapter.notifyDataSetChanged();
			}

		}.execute();
	}
	
	private ArrayList<String> listAlldir(final File filename) {
		ArrayList<String> dlist = new ArrayList<String>();
		final File fvirtual = new File(Environment.getExternalStorageDirectory()
				+ filename.getPath());
		if (fvirtual.isDirectory()) {
			File ffvirtuals[] = fvirtual.listFiles();

			for (int i = 0; i < ffvirtuals.length; i++) {
				if (ffvirtuals[i].getName().substring(0, 1).equals("."))
					continue;
				File sub_dir = new File(ffvirtuals[i].getPath());
				if (sub_dir != null && sub_dir.isDirectory()) {
					if (sub_dir.getName().equalsIgnoreCase("Camera")) {
						dlist.add(0, ffvirtuals[i].getPath());
					} else {
						dlist.add(ffvirtuals[i].getPath());
					}
				}
			}
		}
		return dlist;
	}
	/**
	 * Drives the selection bar of the modal grid: a custom view shows the number of checked cells,
	 * and the menu offers adding a timestamp and selecting or clearing all.
	 */
	private class ModeCallback implements GridView.MultiChoiceModeListener {
		private View mMultiSelectActionBarView;
		private TextView mSelectedCount;
		
		@Override        
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {            
		
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.select_menu, menu);                  
			// Create custom action bar layout             
			if (mMultiSelectActionBarView == null) {
				mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(
	                    R.layout.list_multi_select_actionbar, null);                
				mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(
	                    R.id.selected_conv_count);             
			}             
			mode.setCustomView(mMultiSelectActionBarView);            
			// set header title
			final TextView headertxt = (TextView) mMultiSelectActionBarView
			.findViewById(com.talvevo.video.R.id.title);
			headertxt.setText(R.string.select_item);             
			return true;        
		}         
		
		@Override        
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Fallback for a bar view that was not built in onCreateActionMode.
			if (mMultiSelectActionBarView == null) {
				// If the custom action bar view hasn't been created 
				// yet create it now.
				ViewGroup actionbarview = (ViewGroup) LayoutInflater.from(
	                    getActivity()).inflate(R.layout.list_multi_select_actionbar,   
	                            null);                 
				mode.setCustomView(actionbarview);                 
				mSelectedCount = (TextView) actionbarview.findViewById(R.id.selected_conv_count);
			}
			
			MenuItem selectMenuItem = menu.findItem(R.id.mul_select_adv);            
		
			// Everything is selected when the checked count equals the cell count minus the
			// padding row; for example, 20 of 23 cells with 3 columns. The menu title then offers
			// to deselect all.
			if (mGridView.getCheckedItemCount() == mAdapter.getCount()-mAdapter.getNumColumns()) {
				selectMenuItem.setTitle(R.string.action_deselect_all);
			} else {
				selectMenuItem.setTitle(R.string.action_select_all);
			}    
			return true;        
		}         
		
		
		@Override        
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {             
			case R.id.batch_add_time:
				onAddTime();              	
				break;
			case R.id.mul_select_adv:
				// Same all-checked test as onPrepareActionMode, so the action matches the title
				// the user saw.
				if (mGridView.getCheckedItemCount() == mAdapter.getCount()-mAdapter.getNumColumns()) {
                	unSelectedAll();
                } else {
                	selectedAll();
                }
				mAdapter.notifyDataSetChanged();
				break;             
			}
			return true;        
		}
		
		@Override        
		public void onDestroyActionMode(ActionMode mode) {   
			
			// The choices are cleared when the mode ends, so the next mode starts with nothing
			// checked.
			mGridView.clearChoices();
			
		}
		

		
		@Override        
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {             
			// Update the number of selected items          
			updateSeletedCount();
			// Invalidate the action mode since the title needs to be re-drawn.
			mode.invalidate();        
		}
		
		public void selectedAll() {           
			// Starting at the column count skips the padding row, so only real files are ever
			// checked.
			for (int i = mAdapter.getNumColumns(); i < mAdapter.getCount(); i++) {
				if(!mGridView.isItemChecked(i)){
					mGridView.setItemChecked(i, true);
				}                 
			}             
			// Update the number of selected items             
			updateSeletedCount();        
		}         
		
		public void unSelectedAll() {             
			// Unselect all items 
			mGridView.clearChoices();
			mGridView.setItemChecked(mAdapter.getNumColumns(),false);
			// Update the selected count             
			updateSeletedCount();        
		}
		
		
		/**
		 * Reads the count from the grid. mSelectedCount must already be set, so this works only
		 * after the action mode has been created once.
		 */
		public void updateSeletedCount() {            
			// Set the selected count             
			mSelectedCount.setText(Integer.toString(mGridView.getCheckedItemCount()));        
		}
	}
	
	/**
	 * Only the folder's direct children are scanned, with no recursion, and their paths are added
	 * to dlist, which is also returned.
	 */
	private ArrayList<String> listAllfile(final File fvirtual, ArrayList<String> dlist) {
		 

			// A null or missing folder leaves dlist unchanged.
			if (fvirtual == null || fvirtual.exists() == false) {
				return dlist;
			}
			
			File ffvirtuals[] = fvirtual.listFiles();
			// listFiles gives null when the path is not a readable directory; both null and empty
			// leave dlist unchanged.
			if (ffvirtuals == null || ffvirtuals.length == 0) {
				return dlist;
			}
			Pair[] dir = new Pair[ffvirtuals.length];
			for(int ii=0;ii<ffvirtuals.length;ii++){
				dir[ii] = new Pair(ffvirtuals[ii]);
			}
			// The sort runs oldest first, and each match is inserted at the front, which reverses
			// it to newest first. For example, times 1, 5 and 3 sort to 1, 3, 5 and end up as 5,
			// 3, 1.
			Arrays.sort(dir);
			for (int i = 0; i < ffvirtuals.length; i++) {
				File subdir = dir[i].f;
			
				// Extensions must be all lower case or all upper case, so a name such as ".Jpg" is
				// not listed.
				if (subdir.getPath().endsWith(".jpg")
						|| subdir.getPath().endsWith(".png")
						|| subdir.getPath().endsWith(".jpeg")
						|| subdir.getPath().endsWith(".JPG")
						|| subdir.getPath().endsWith(".PNG")
						|| subdir.getPath().endsWith(".JPEG")
						|| subdir.getPath().endsWith(".mp4")
						|| subdir.getPath().endsWith(".MP4")) {
					dlist.add(0, subdir.getPath());
				}
			}
		
		return dlist;
	}
	private void saveClearCacheRun(boolean data) {
		final SharedPreferences settings = getActivity()
				.getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		// Stored as 1 or 0 under "ClearCacheRun"; commit writes synchronously, before the cache is
		// cleared.
		if (data == true) {
			editor.putInt("ClearCacheRun", 1);
		} else {
			editor.putInt("ClearCacheRun", 0);
		}
		editor.commit();
	}

	private boolean readClearCacheRun() {
		final SharedPreferences settings = getActivity()
				.getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
		final int status = settings.getInt("ClearCacheRun", 0);

		// Only a stored 0, or no stored value, reads as false; any other value counts as set.
		if (status == 0)
			return false;
		else
			return true;
	}
	private void saveVideoLength(String file , String length) {
		final SharedPreferences settings = getActivity()
				.getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		// Each full file path is its own key, kept in the same "prefNameIGF" file as the cache
		// flag.
		editor.putString(file , length);
		editor.commit();
	}

	private String readVideoLength(String file) {
		final SharedPreferences settings = getActivity()
				.getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
		// An empty string on a miss tells getView to query MediaStore.
		final String status = settings.getString(file, "");

		return status;
	}
	public String readOpenFolder(Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Uses the default preferences rather than "prefNameIGF"; with nothing stored it returns
		// DCIM/Camera.
		return prefs.getString("OpenFolder", DCIM+"/Camera");
		

	}
	public void saveOpenFolder(String folder, Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Written under the key that readOpenFolder reads, and committed synchronously.
		editor.putString("OpenFolder",folder);
		
		
		editor.commit();
	}


}
