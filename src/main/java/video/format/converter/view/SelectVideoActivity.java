/*
 * Shows media items in a grid, with a drawer menu for choosing the source and managing galleries,
 * and opens a tapped video in VideoCutActivity. onCreate loads the gallery store, restores the
 * last selected menu index from preferences, builds the views and menu, then starts
 * LoadVideosTask. That task runs queryVideos off the UI thread to rebuild the videos list through
 * MediaUtil, then installs a new VideoListAdapter and header text on the UI thread. Picking a menu
 * entry goes through selectMenuItem, which stores the index, saves it and reloads. When an
 * interstitial ad exists, a tapped video opens only after the ad closes or fails, using
 * pendingPosition.
 */
package video.format.converter.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mivoro.AdManager;
import com.video.converter.util.AlwaysSpinMe;
import com.video.converter.util.MediaUtil;

import app.player.library.GalleryManager;
import app.player.library.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;

import mp.format.video.converter.pro.R;

import video.format.converter.adapter.MyDrawerLayout;
import video.format.converter.adapter.VideoListAdapter;

public class SelectVideoActivity extends AppCompatActivity
{
	/**
	 * Held only while the activity is in the foreground: acquired in onResume and released in
	 * onPause through MediaUtil.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Preference key holding selectedMenuIndex. It is read in onCreate, written by selectMenuItem,
	 * and reset to 0 after a gallery is deleted.
	 */
	private static String LAST_GALLERY_KEY = "last_gallery";
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private GridView videoGrid;
	private Button backButton;

	private Button drawerButton;
	/**
	 * Position in the drawer list. Entries up to MENU_TODAY are fixed sources, and higher entries
	 * are galleries offset by MENU_TODAY + 1. Both queryVideos and the Play All button derive the
	 * gallery index from it.
	 */
	private int selectedMenuIndex = 0;
	VideoListAdapter videoAdapter = null;
	/**
	 * Non-null while a name dialog is open. Rename and delete do nothing while it is set, and the
	 * name callbacks clear it.
	 */
	public GalleryNameDialog inputDialog = null;
	private GalleryManager galleryStore = null;
	private SharedPreferences prefs = null;
	/**
	 * Column value from MediaUtil.getSortColumn. It is handed to each new adapter and to the
	 * player, and a change triggers a reload.
	 */
	private int sortOrder = 0;
	// position + 100 of a video waiting for the interstitial to close, 0 if none
	private int pendingPosition = 0;
	/**
	 * Both ad managers stay null when MediaUtil.isSoundSupported() is true. Only the
	 * interstitial's presence decides whether a tap waits for an ad.
	 */
	private AdManager adBanner = null;
	private AdManager adInterstitial = null;
	/**
	 * queryVideos replaces this reference on the worker thread. The adapter built in onPostExecute
	 * receives whatever it points to at that moment.
	 */
	private ArrayList<MediaItem> videos = new ArrayList();

	/**
	 * Reads the item at position from videos and passes its fields as extras. It finishes this
	 * activity before starting the cut screen, so this screen is not kept beneath it.
	 */
	private void openVideoCut(int position)
	{
		Intent localIntent = new Intent(this, VideoCutActivity.class);
		MediaItem localMediaItem = this.videos.get(position);
		localIntent.putExtra("videofilename", localMediaItem.fileName);
		localIntent.putExtra("videoresolution", localMediaItem.resolution);
		localIntent.putExtra("videosize", localMediaItem.sizeLabel);
		localIntent.putExtra("videoduration", localMediaItem.mimeType);
		localIntent.putExtra("position", position);
		localIntent.putExtra("isfrommain", false);
		finish();
		startActivity(localIntent);
	}

	/**
	 * Called by the ad listener when the interstitial is dismissed or fails to load. The field is
	 * reset before opening, so a second callback finds 0 and opens nothing. For example, tapping
	 * position 3 stores 103, which opens index 3.
	 */
	private void openPendingVideo()
	{
		if (this.pendingPosition == 0)
			return;
		int i = this.pendingPosition - 100;
		this.pendingPosition = 0;
		openVideoCut(i);
	}

	/**
	 * Starts a fresh load. Only the current selectedMenuIndex and sortOrder matter, so callers
	 * must set those fields before calling.
	 */
	private void reloadVideos(int paramInt, String paramString)
	{
		new LoadVideosTask().execute("");
	}

	/**
	 * Runs on the LoadVideosTask worker thread and swaps videos for new lists, so the list the UI
	 * thread holds is never changed here. It reads selectedMenuIndex, so that field must be set
	 * before a load starts. It returns false only when nothing was found, and then the grid keeps
	 * its previous adapter and header.
	 */
	private boolean queryVideos()
	{
		this.videos = new ArrayList<MediaItem>();
		int menuIndex = this.selectedMenuIndex;
		if (menuIndex == GalleryManager.MENU_ALL_MEDIA)
		{
			// Sources 1 and 2 are appended in turn. The result is true when the combined list is
			// non-empty.
			fillVideoList(1);
			return fillVideoList(2);
		}
		if (menuIndex == GalleryManager.MENU_TODAY)
		{
			fillVideoList(1);
			fillVideoList(2);
			// keep only items from the last 24 hours (or without a timestamp)
			Long localLong = Long.valueOf(System.currentTimeMillis() / 1000L);
			ArrayList<MediaItem> localArrayList = new ArrayList<MediaItem>();
			Iterator<MediaItem> localIterator = this.videos.iterator();
			while (true)
			{
				if (!localIterator.hasNext())
				{
					this.videos = localArrayList;
					// Returns true even if every item was filtered out, so the grid then gets an
					// empty adapter.
					return true;
				}
				MediaItem localMediaItem = localIterator.next();
				if ((localMediaItem.duration != 0L) && (localLong.longValue() - localMediaItem.duration >= 86400L))
					continue;
				localArrayList.add(localMediaItem);
			}
		}
		// The remaining fixed entries pass their own index to MediaUtil as the source.
		if (menuIndex <= GalleryManager.MENU_TODAY)
			return fillVideoList(menuIndex);
		if (!fillVideoList(menuIndex))
			return false;
		// Menu entries above MENU_TODAY are galleries. Index MENU_TODAY + 1 is gallery 0,
		// MENU_TODAY + 2 is gallery 1.
		int i = -1 + (this.selectedMenuIndex - GalleryManager.MENU_TODAY);
		ArrayList<MediaItem> localArrayList = new ArrayList<MediaItem>();
		GalleryManager.Gallery gall = this.galleryStore.getGallery(i);
		if (gall == null)
			return false;
		Iterator<MediaItem> localIterator = this.videos.iterator();
		while (true)
		{
			if (!localIterator.hasNext())
			{
				// The gallery prunes paths by its own rule, and the store is saved only when that
				// call reports a change.
				if (gall.removeMissingPaths())
					this.galleryStore.saveGalleries();
				this.videos = localArrayList;
				return true;
			}
			MediaItem localMediaItem = (MediaItem)localIterator.next();
			// Membership is tested by fileName against the gallery's stored paths.
			if (!gall.containsPath(localMediaItem.fileName))
				continue;
			localArrayList.add(localMediaItem);
		}
	}

	/**
	 * Above MENU_TODAY (gallery entries), source 2 is appended after the requested source.
	 * Results are added to the list, never replaced, so callers start videos from a new list.
	 */
	private boolean fillVideoList(int menuIndex)
	{
		// The check below covers the whole list, not just this call's additions. Items appended
		// earlier make it return true even if this source found none.
		this.videos = MediaUtil.appendMediaItems(this, menuIndex, this.videos);
		if (menuIndex > GalleryManager.MENU_TODAY)
			this.videos = MediaUtil.appendMediaItems(this, 2, this.videos);
		return !this.videos.isEmpty();
	}

	/**
	 * Only the row views currently attached are repainted. Child i maps to adapter position i +
	 * getFirstVisiblePosition(); for example, with first visible 2, child 1 is position 3. Fixed
	 * entries are black, galleries dark blue and the selected row light blue. getView calls this
	 * on every row render, so recycled rows are recolored as they scroll.
	 */
	private void highlightMenuItem(int menuIndex)
	{
		ListView localListView = findViewById(R.id.lv_menu_list);
		for (int i = 0; ; ++i)
		{
			if (i >= localListView.getChildCount())
				return;
			View localView = localListView.getChildAt(i);
			int color = this.getResources().getColor(R.color.black);
			if (i + localListView.getFirstVisiblePosition() > GalleryManager.MENU_TODAY)
				color = this.getResources().getColor(R.color.darkdark_blue);
			if (i + localListView.getFirstVisiblePosition() == menuIndex)
				color = this.getResources().getColor(R.color.light_blue);
			localView.setBackgroundColor(color);
		}
	}

	/**
	 * Rebuilds the drawer list from galleryStore each time, and is called again after every add,
	 * rename or delete. Rename and delete stay disabled until selectMenuItem enables them for a
	 * gallery entry.
	 */
	private void populateMenu()
	{
		((MyDrawerLayout)this.findViewById(R.id.drawer_layout)).requestDisallowInterceptTouchEvent(true);
		Button renameButton = this.findViewById(R.id.btn_rename);
		Button deleteButton = this.findViewById(R.id.btn_delete);
		renameButton.setEnabled(false);
		deleteButton.setEnabled(false);
		ArrayList<String> localArrayList = new ArrayList<String>();
		// These four fixed entries come first. Gallery names follow in store order, which is what
		// the MENU_TODAY offset relies on.
		localArrayList.add("All Media Files");
		localArrayList.add("All Videos");
		localArrayList.add("All Audio");
		localArrayList.add("Todays Media");
		Iterator<GalleryManager.Gallery> localIterator = galleryStore.getGalleries().iterator();
		while (true)
		{
			if (!localIterator.hasNext())
			{
				// Rows are forced to white text, and highlighting is redone whenever a row is
				// drawn.
				ArrayAdapter<String> localMenuItemArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, localArrayList)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						View localView = super.getView(position, convertView, parent);
						((TextView)localView).setTextColor(Color.WHITE);
						SelectVideoActivity.this.highlightMenuItem(SelectVideoActivity.this.selectedMenuIndex);
						return localView;
					}
				};
				ListView localListView = this.findViewById(R.id.lv_menu_list);
				localListView.setAdapter(localMenuItemArrayAdapter);
				localListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
					{
						// Selecting loads the entry's videos, then the drawer is closed.
						SelectVideoActivity.this.selectMenuItem(paramInt);
						((DrawerLayout)SelectVideoActivity.this.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT);
					}
				});
				localMenuItemArrayAdapter.notifyDataSetChanged();
				return;
			}
			String name = localIterator.next().getName();
			// Galleries with a null name get no menu row.
			if (name == null)
				continue;
			localArrayList.add(name);
		}
	}

	/**
	 * Configures the shared Universal Image Loader singleton with memory and disk caching, a weak
	 * memory cache and a 400 ms fade-in. RGB_565 uses 2 bytes per pixel instead of 4 for
	 * ARGB_8888. onCreate runs this before the first load, so the adapter gets a non-null loader.
	 */
	private void initImageLoader()
	{
		com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
		builder.cacheInMemory();
		builder.cacheOnDisc();
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400));
		com.nostra13.universalimageloader.core.DisplayImageOptions options = builder.build();
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this.getApplicationContext());
		configBuilder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache());
		configBuilder.defaultDisplayImageOptions(options);
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = configBuilder.build();
		this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		this.imageLoader.init(config);
	}

	/**
	 * Starts with an empty name. A chosen name is added and saved, then the store is reloaded and
	 * the menu rebuilt.
	 */
	private void showAddGalleryDialog()
	{
		this.inputDialog = new GalleryNameDialog();
		this.inputDialog.show(this, "", new GalleryNameDialog.NameListener()
		{
			public void onNameChosen(String name)
			{
				galleryStore.addGallery(name);
				galleryStore.saveGalleries();
				refreshGalleries();
				SelectVideoActivity.this.inputDialog = null;
			}
		});
	}

	/**
	 * Acts on the gallery at selectedMenuIndex, read from the drawer list. It stops if a name
	 * dialog is open or the position has no item.
	 */
	private void showDeleteGalleryDialog()
	{
		if (this.inputDialog != null)
			return;
		final String galleryName = (String)((ListView) findViewById(R.id.lv_menu_list)).getItemAtPosition(this.selectedMenuIndex);
		if (galleryName == null)
			return;
		DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				// Both buttons share this listener, so only the positive button deletes.
				if (paramInt != DialogInterface.BUTTON_POSITIVE)
					return;
				// After the deletion attempt, selection falls back to entry 0. selectMenuItem(0)
				// then reloads, updates the buttons and stores 0, and 0 is written again below.
				SelectVideoActivity.this.selectedMenuIndex = 0;
				if (galleryStore.removeGallery(galleryName))
					galleryStore.saveGalleries();
				else
					Toast.makeText(SelectVideoActivity.this, "Could not delete Gallery \"" + galleryName + "\"", Toast.LENGTH_LONG).show();
				refreshGalleries();
				selectMenuItem(0);
				SharedPreferences.Editor localEditor = SelectVideoActivity.this.prefs.edit();
				localEditor.putInt(LAST_GALLERY_KEY, 0);
				localEditor.apply();
			}
		};
		// A gallery the store cannot find is reported with 0 paths in the confirmation message.
		int size = 0;
		GalleryManager.Gallery localGallery = this.galleryStore.findGallery(galleryName);
		if (localGallery != null)
			size = localGallery.getPathCount();
		String message = this.getResources().getString(R.string.remove_gallery, galleryName, Integer.valueOf(size));
		String yes = this.getResources().getString(R.string.yes);
		String no = this.getResources().getString(R.string.no);
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(yes, localOnClickListener)
				.setNegativeButton(no, localOnClickListener)
				.show();
	}

	/**
	 * The field is set before reloadVideos because the background load reads it. It is also saved
	 * so the next onCreate restores this entry.
	 */
	private void selectMenuItem(int menuIndex)
	{
		String galleryName = (String) ((ListView) findViewById(R.id.lv_menu_list)).getItemAtPosition(menuIndex);
		this.selectedMenuIndex = menuIndex;
		highlightMenuItem(menuIndex);
		reloadVideos(menuIndex, galleryName);
		Button renameButton = findViewById(R.id.btn_rename);
		Button deleteButton = findViewById(R.id.btn_delete);
		Button playAllButton = this.findViewById(R.id.btnPlayAll);
		// Rename, delete and Play All apply only to gallery entries above MENU_TODAY.
		if (this.selectedMenuIndex <= GalleryManager.MENU_TODAY)
		{
			renameButton.setEnabled(false);
			deleteButton.setEnabled(false);
			playAllButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			renameButton.setEnabled(true);
			deleteButton.setEnabled(true);
			playAllButton.setVisibility(View.VISIBLE);
		}
		SharedPreferences.Editor localEditor = this.prefs.edit();
		localEditor.putInt(LAST_GALLERY_KEY, this.selectedMenuIndex);
		localEditor.apply();
	}

	/**
	 * Opens the name dialog prefilled with the selected gallery's name. The store is saved only
	 * when renameGallery returns true, but the menu is rebuilt in both cases.
	 */
	private void showRenameGalleryDialog()
	{
		if (this.inputDialog != null)
			return;
		final String galleryName = (String)((ListView) findViewById(R.id.lv_menu_list)).getItemAtPosition(this.selectedMenuIndex);
		if (galleryName == null)
			return;
		this.inputDialog = new GalleryNameDialog();
		this.inputDialog.show(this, galleryName, new GalleryNameDialog.NameListener()
		{
			public void onNameChosen(String newName)
			{
				if (SelectVideoActivity.this.galleryStore.renameGallery(galleryName, newName))
					SelectVideoActivity.this.galleryStore.saveGalleries();
				SelectVideoActivity.this.refreshGalleries();
				SelectVideoActivity.this.inputDialog = null;
			}
		});
	}

	private void setHeaderText(String text)
	{
		TextView localTextView = findViewById(R.id.tv_header);
		if (localTextView != null)
			localTextView.setText(text);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		return super.onSupportNavigateUp();
	}

	/**
	 * Positions outside the current list are ignored. With an interstitial, the 100 offset lets
	 * position 0 (stored as 100) differ from the "none" value 0. The main layout is hidden and
	 * opening waits for the ad listener.
	 */
	public void onVideoClicked(int position)
	{
		if (position >= this.videos.size())
			return;
		if (this.adInterstitial != null)
		{
			this.pendingPosition = (100 + position);
			this.adInterstitial.showAd();
			this.findViewById(R.id.ll_main).setVisibility(View.INVISIBLE);
			return;
		}
		openVideoCut(position);
	}

	/**
	 * For example, 24 dp at density 2.0 gives 48 px, and 3 dp at density 1.5 gives 4.5, which
	 * rounds to 5.
	 */
	public int dpToPx(int dp)
	{
		return Math.round(dp * this.getApplicationContext().getResources().getDisplayMetrics().density);
	}

	/**
	 * Wires all toolbar and drawer controls. The back button and the header text both route to
	 * onBackPressed.
	 */
	protected void initViews()
	{
		this.videoGrid = findViewById(R.id.VideogridView);
		this.backButton = findViewById(R.id.btnBack);
		this.backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramView)
			{
				SelectVideoActivity.this.onBackPressed();
			}
		});
		((TextView)findViewById(R.id.tv_header)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramView)
			{
				SelectVideoActivity.this.onBackPressed();
			}
		});

		(this.drawerButton = findViewById(R.id.btnDrawer)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramView)
			{
				DrawerLayout localDrawerLayout = SelectVideoActivity.this.findViewById(R.id.drawer_layout);
				if (localDrawerLayout.isDrawerOpen(Gravity.LEFT))
					localDrawerLayout.closeDrawer(Gravity.LEFT);
				else
					localDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		AlwaysSpinMe localAlwaysSpinMe = this.findViewById(R.id.sp_sort);
		String[] stringArray = this.getResources().getStringArray(R.array.arr_sort_by);
		ArrayAdapter<String> localArrayAdapter = new ArrayAdapter(this, R.layout.spinner_sort, stringArray);
		localArrayAdapter.setDropDownViewResource(R.layout.spinner_sort);
		localAlwaysSpinMe.setAdapter(localArrayAdapter);
		localAlwaysSpinMe.setOnItemSelectedListenerAll(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
			{
				Object localObject = paramAdapterView.getItemAtPosition(paramInt);
				if (localObject == null)
					return;
				// The chosen label and the current order map to a column value, and the list
				// reloads only when that value differs from sortOrder.
				int i = MediaUtil.getSortColumn(localObject.toString(), sortOrder);
				if (sortOrder != i)
				{
					sortOrder = i;
					new LoadVideosTask().execute("");
				}
			}


			public void onNothingSelected(AdapterView<?> paramAdapterView)
			{
			}
		});
		((Button)this.findViewById(R.id.btn_add)).setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				// Returning true consumes the whole gesture, so the dialog opens on press rather
				// than on release.
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					showAddGalleryDialog();
				}
				return true;
			}
		});
		((Button)this.findViewById(R.id.btn_rename)).setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					showRenameGalleryDialog();
				}
				return true;
			}
		});
		((Button)this.findViewById(R.id.btn_delete)).setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					showDeleteGalleryDialog();
				}
				return true;
			}
		});
		Button localButton = this.findViewById(R.id.btnPlayAll);
		// Play All is hidden at startup for fixed entries; selectMenuItem toggles it afterwards.
		if (this.selectedMenuIndex <= GalleryManager.MENU_TODAY)
			localButton.setVisibility(View.INVISIBLE);
		localButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramView)
			{
				Intent localIntent = new Intent(SelectVideoActivity.this, VideoPlayerActivity.class);
				localIntent.putExtra("videofilename", "GALLERY");
				// Uses the same offset as queryVideos: MENU_TODAY + 1 sends gallery index 0.
				Long current_position = Long.valueOf(selectedMenuIndex - GalleryManager.MENU_TODAY - 1);
				Long sort_order = Long.valueOf(sortOrder);
				localIntent.putExtra("current_position", current_position);
				localIntent.putExtra("sort_order", sort_order);
				SelectVideoActivity.this.startActivity(localIntent);
			}
		});
	}

	/**
	 * After the default back handling, the start screen is launched. CLEAR_TOP brings an existing
	 * instance forward and closes the activities above it.
	 */
	public void onBackPressed()
	{
		super.onBackPressed();
		Intent intent = new Intent(this, start_activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Order matters here. selectedMenuIndex must be restored before initViews, which reads it for
	 * Play All visibility, and before the first load. The image loader must exist before that load
	 * builds an adapter.
	 */
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		this.setContentView(R.layout.main);
		if (MediaUtil.isSoundSupported())
		{
			((ViewGroup)this.findViewById(R.id.adView)).setVisibility(View.GONE);
		}
		else
		{
			this.adBanner = AdManager.createBanner(R.id.adView, this);
			this.adInterstitial = AdManager.createInterstitial(this);
			if (this.adInterstitial != null) this.adInterstitial.setListener(new AdManager.AdListener()
			{
				// A failed ad still opens the tapped video, so the tap is not lost.
				public void onAdFailed(int paramInt, String paramString)
				{
					Log.e("SelectVideoActivity", "onAdFailedToLoad[" + paramInt + "] = " + paramString);
					SelectVideoActivity.this.openPendingVideo();
				}

				public void onAdLoaded()
				{
				}

				public void onAdDismissed()
				{
					SelectVideoActivity.this.openPendingVideo();
				}
			});
		}
		this.wakeLock = MediaUtil.createWakeLock(this);
		this.galleryStore = new GalleryManager(this);
		this.galleryStore.loadGalleries();
		// Mode 0 is Context.MODE_PRIVATE.
		this.prefs = this.getSharedPreferences(MediaUtil.getAppNameWithSuffix(this, false), 0);
		this.selectedMenuIndex = this.prefs.getInt(LAST_GALLERY_KEY, 0);
		this.initViews();
		this.initImageLoader();
		this.populateMenu();
		new LoadVideosTask().execute("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		if (this.adInterstitial != null)
		{
			this.adInterstitial.destroyAds();
			this.adBanner.destroyAds();
		}
		super.onDestroy();
		// Clears the image loader's memory cache and shuts the shared loader down after the
		// activity is destroyed.
		if (this.imageLoader != null)
		{
			this.imageLoader.clearMemoryCache();
			this.imageLoader.destroy();
		}
	}

	protected void onPause()
	{
		MediaUtil.releaseWakeLock(this.wakeLock);
		super.onPause();
	}

	protected void onResume()
	{
		MediaUtil.acquireWakeLock(this.wakeLock, 1000L);
		super.onResume();
	}

	/**
	 * Reloads stored galleries without rebuilding the drawer menu, unlike refreshGalleries.
	 */
	public void reloadGalleryStore()
	{
		this.galleryStore.loadGalleries();
	}

	/**
	 * Changes the current list in place and throws IndexOutOfBoundsException for an index outside
	 * it.
	 */
	public void removeVideoAt(int paramInt)
	{
		this.videos.remove(paramInt);
	}

	public void refreshGalleries()
	{
		this.galleryStore.loadGalleries();
		populateMenu();
	}

	/**
	 * Each reload creates a new task instance. A non-cancelable progress dialog blocks input while
	 * queryVideos runs on the worker thread, and onPostExecute applies the result on the UI
	 * thread.
	 */
	@SuppressLint("NewApi")
	private class LoadVideosTask extends AsyncTask
	{
		ProgressDialog progressDialog = null;

		private LoadVideosTask()
		{
		}

		protected Object doInBackground(Object[] paramArrayOfObject)
		{
			return Boolean.valueOf(SelectVideoActivity.this.queryVideos());
		}

		protected void onPostExecute(Object paramObject)
		{
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached. Both exceptions are ignored so the result is still applied.
			try
			{
				this.progressDialog.dismiss();
			}
			catch (IllegalArgumentException localIllegalArgumentException)
			{
			}
			catch (NullPointerException localNullPointerException)
			{
			}
			if (((Boolean)paramObject).booleanValue())
			{
				// A new adapter is built each time, using the selectedMenuIndex and sortOrder
				// current when the load finishes.
				videoAdapter = new VideoListAdapter(SelectVideoActivity.this, videos, imageLoader, 1, selectedMenuIndex, sortOrder);
				videoGrid.setAdapter(videoAdapter);
				// Gallery entries give i >= 0, and their header becomes "Select Video - " plus the
				// gallery name. An unknown gallery keeps the plain title.
				int i = -1 + (selectedMenuIndex - GalleryManager.MENU_TODAY);
				String title = "Select Video";
				if (i >= 0)
				{
					GalleryManager.Gallery gall = galleryStore.getGallery(i);
					if (gall != null)
						title = title + " - " + gall.getName();
					setHeaderText(title);
				}
				else {
					setHeaderText(title);
				}

			}
		}

		protected void onPreExecute()
		{
			this.progressDialog = new ProgressDialog(SelectVideoActivity.this);
			this.progressDialog.setMessage("Loading...");
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}
}
