/*
 * Backs a list of video rows for one of two host screens, chosen by sourceType: 1 casts the
 * context to SelectVideoActivity, 2 to VideoListActivity. The constructor sorts the items, and
 * getView binds each row's thumbnail, labels and click handlers. Each row's menu button opens a
 * popup whose choice reaches onMenuItemClick through selectedPosition. The delete, rename and
 * gallery actions change files, the media store or saved galleries, then update the items list and
 * call the host activity back with the same position.
 */
package video.format.converter.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.player.library.GalleryManager;
import app.player.library.MediaItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mp.format.video.converter.pro.R;

import video.format.converter.view.GallerySelectDialog;
import video.format.converter.view.RenameDialog;
import video.format.converter.view.SelectVideoActivity;
import video.format.converter.view.VideoListActivity;
import video.format.converter.view.start_activity;

public class VideoListAdapter extends BaseAdapter implements PopupMenu.OnMenuItemClickListener
{
    private final Context context;
	private ImageLoader imageLoader = null;
	private LayoutInflater inflater = null;
	private RenameDialog renameDialog;
    /**
     * Holds MediaItem objects; every read casts back to MediaItem, and positions here are the
     * positions passed to the host activity.
     */
    private ArrayList items = new ArrayList();
    /**
     * 1 means the context is a SelectVideoActivity, 2 a VideoListActivity; every cast and callback
     * below branches on this value.
     */
    private int sourceType;
    /**
     * Position of the row whose popup menu was opened last, read by onMenuItemClick because the
     * menu callback carries no position; -1 until a menu has been shown.
     */
    private int selectedPosition = -1;

    /**
     * Values above GalleryManager.MENU_TODAY mean the list shows one gallery, at index
     * galleryOffset - MENU_TODAY - 1, so MENU_TODAY + 1 selects gallery 0.
     */
    private int galleryOffset = 0;
    /**
     * Width and height in pixels of each row's main layout; it stays 0 when sourceType is neither
     * 1 nor 2.
     */
    private int thumbSize;
    /**
     * Maps the position a row holder last bound to that holder, so a rename can update the visible
     * title without rebinding. Entries are never removed.
     */
    private Map<Integer, VideoRowHolder> holders = new HashMap<>();

    public VideoListAdapter(Context context, ArrayList items, ImageLoader imageLoader, int sourceType, int galleryOffset, int sort) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.sourceType = sourceType;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.galleryOffset = galleryOffset;

		// If sorting throws NullPointerException, the items are copied unsorted so the adapter
		// still works.
		try {
            this.items = GalleryManager.sortItems(items, sort);
        } catch (NullPointerException e) {
			this.items = new ArrayList<>(items);
		}

		// 172 dp is converted by the host activity, since only it knows the screen density here.
		if(sourceType == 1)
            thumbSize = ((SelectVideoActivity) this.context).dpToPx(172);
		else if (sourceType == 2)
            thumbSize = ((VideoListActivity) this.context).dpToPx(172);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup)
	{
		VideoRowHolder holder = null;
		
		if(view == null)
		{
			// Fresh rows get their child lookups cached in a holder stored as the view tag, so
			// recycled rows skip findViewById.
			view = inflater.inflate(R.layout.select_video_row, null);
			holder = new VideoRowHolder();
            holder.rootView = view;
			holder.thumbnail = view.findViewById(R.id.image_preview);
			holder.fileName = view.findViewById(R.id.file_name);
			holder.resolution = view.findViewById(R.id.vid_resolution);
			holder.duration = view.findViewById(R.id.vid_duration);
			holder.size = view.findViewById(R.id.vid_size);
			holder.menuButton = view.findViewById(R.id.vid_menu);
            holder.mainLayout = view.findViewById(R.id.rl_main);

            holder.mainLayout.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            view.setTag(holder);

            // The listener is added once per inflated row, so it can't capture a position; it
            // reads the row's current position from the button's id, which is set on every bind.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = view.getId();

                    // The id may be stale after items were removed, so out-of-range values are
                    // ignored, and so is a row whose file no longer exists on disk.
                    if(position >= items.size())
                        return;

                    MediaItem item = (MediaItem)items.get(position);

                    File f = new File(item.fileName);
                    if (!f.exists()) return;

                    showPopupMenu(view, position, item.fileName);
                }
            });
		}
		else
			holder = (VideoRowHolder)view.getTag();

		// An out-of-range position falls back to 0; an empty list returns null before any item is
		// read.
		if(position >= items.size())
			position = 0;

		if(items.size() < 1)
			return null;

		holders.put(position, holder);

		// The post processor scales the decoded frame so its longer side is 150 px and the aspect
		// ratio is kept.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.color.trans)
																		   .cacheInMemory(true)
																		   .cacheOnDisk(true)
																		   .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
																		   .bitmapConfig(Bitmap.Config.ARGB_8888)
																		   .delayBeforeLoading(100)
                                                                           .postProcessor(new com.nostra13.universalimageloader.core.process.BitmapProcessor() {
                                                                               @Override
                                                                               public Bitmap process(Bitmap bitmap) {
                                                                                   int w = bitmap.getWidth();
                                                                                   int h = bitmap.getHeight();

                                                                                   if (w < 1) w = 150;
                                                                                   if (h < 1) h = 150;
                                                                                   int w1 = 150;
                                                                                   int h1 = 150;

                                                                                   // Example: 640x360 gives w1 = 150 and h1 =
                                                                                   // 360*150/640 = 84; 360x640 gives 84x150; a square
                                                                                   // keeps 150x150.
                                                                                   if (w > h) {
                                                                                       h1 = h * 150 / w;
                                                                                   } else {
                                                                                       w1 = w * 150 / h;
                                                                                   }

                                                                                   // A very thin frame such as 1000x5 scales to h1 = 0,
                                                                                   // which makes createScaledBitmap throw. The bundled
                                                                                   // video_dummy_150 drawable is returned instead.
                                                                                   try {
                                                                                       return Bitmap.createScaledBitmap(bitmap, w1, h1, false);
                                                                                   }
                                                                                   catch (IllegalArgumentException e) {

                                                                                   }

                                                                                   return BitmapFactory.decodeResource(context.getResources(), R.drawable.video_dummy_150);
                                                                               }
                                                                           })
																		   .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
																		   .build();

		//get the image load params
		final MediaItem pi = (MediaItem)getItem(position);
        // The thumbnail is fetched from the item's content URI string, with memory and disk
        // caching and a 100 ms delay before loading.
        Uri videoUri = pi.uri;
		String url = videoUri.toString();
		//load the image (url, ImageView, options)
		imageLoader.displayImage(url, holder.thumbnail, options);

		
		//position tag for retrieving onClick event
        final int index = position;
		// The click listener is replaced on every bind so a recycled row reports its current
		// position to the host activity.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(sourceType == 1)
                    ((SelectVideoActivity) context).onVideoClicked(index);
				else if(sourceType == 2)
                    ((VideoListActivity) context).onItemClicked(index);
			}
		});
		
		// Stores the position as the menu button's id; the listener attached at inflation reads it
		// back.
		holder.menuButton.setId(position);

		holder.fileName.setText(pi.title);

		String res = pi.resolution;
		// An empty resolution string collapses that line to zero height.
		if("".equals(res))
		    holder.resolution.setHeight(0);
		else
            holder.resolution.setText(res);

		// The duration text is read from pi.mimeType; the value "00:00" is shown as "Undef.".
		String duration = pi.mimeType;
		if("00:00".equals(duration))
			holder.duration.setText("Undef.");
		else
			holder.duration.setText(duration);

		holder.size.setText(pi.sizeLabel);

		return view;
	}

	/**
	 * On confirmation, this deletes the file and its media store row (matched by path), removes
	 * the item here, then tells the host activity the same position. If the file is already gone
	 * or can't be deleted, nothing changes and no toast is shown.
	 */
	public void confirmDelete(final Integer position, final String fileName)
	{
		// The Yes and No buttons share this listener; only the positive button acts.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button)
			{
				MediaItem item;
				switch(button)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// The item is read again when Yes is pressed, by the position captured when
					// the dialog was built.
					item = (MediaItem)items.get(position);
					File file = new File(item.fileName);

					if (file.exists())
					{
						if (!file.delete())
							break;

                        // Removes rows in the external Files table whose DATA column equals the
                        // deleted path, so galleries built from the media store drop the file too.
                        Uri mediaContentUri = MediaStore.Files.getContentUri("external");
                        String where =  MediaStore.Audio.Media.DATA + " =?" ;
                        String[] whereParamaters = new String[]{item.fileName};

                        context.getContentResolver().delete(mediaContentUri, where, whereParamaters);


						// The local list goes first, then the host activity removes the same
						// position from its own list.
						removeItem(position);

                        if(items == null)
                            return;
						
						if(sourceType == 1)
                            ((SelectVideoActivity) context).removeVideoAt(position);
						else if(sourceType == 2)
                            ((VideoListActivity) context).removeVideo(position);
						
						Toast toast = Toast.makeText(context, "Video Deleted Successfully.", Toast.LENGTH_LONG);
						toast.show();
					}

					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
					break;
				}
			}
		};

		// The file name is formatted into the localized confirmation text.
		String msg = context.getResources().getString(R.string.str_delete_this_video, fileName);
		String str_yes = context.getResources().getString(R.string.yes);
		String str_no = context.getResources().getString(R.string.no);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg).setPositiveButton(str_yes, dialogClickListener)
				.setNegativeButton(str_no, dialogClickListener).show();
	}

	public void showPopupMenu(View anchor, final Integer position, String fileName)
	{
        // Stored here because PopupMenu reports only the chosen MenuItem and not which row opened
        // it.
        selectedPosition = position;
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        // Uses reflection to find PopupMenu's mPopup helper and call its setForceShowIcon(true) so
        // menu icons appear. If any step fails, the trace is printed and the menu still shows,
        // without forced icons.
        try
        {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            popup.setOnMenuItemClickListener(this);
            popup.getMenuInflater().inflate(R.menu.video_list_menu, popup.getMenu());
            final Menu menu = popup.getMenu();

            // While one gallery is shown, the third menu entry (index 2) is retitled with the
            // gallery-removal string; this depends on the entry order in video_list_menu.
            if (galleryOffset > GalleryManager.MENU_TODAY) {
                MenuItem itm = menu.getItem(2);
                itm.setTitle(R.string.menu_gallery_del);
            }

            // Below Android 8.0 (API 26), the delete icon is tinted semi_red and the rename icon
            // dark_blue by wrapping each drawable for DrawableCompat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Drawable wrapDrawable = DrawableCompat.wrap(menu.findItem(R.id.itm_delete).getIcon());
                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, R.color.semi_red));
                menu.findItem(R.id.itm_delete).setIcon(wrapDrawable);

                wrapDrawable = DrawableCompat.wrap(menu.findItem(R.id.itm_rename).getIcon());
                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, R.color.dark_blue));
                menu.findItem(R.id.itm_rename).setIcon(wrapDrawable);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

		popup.show();
	}

    /**
     * Uses one of two modes set by galleryOffset. Inside a single gallery it asks to remove the
     * video from that gallery; otherwise it opens GallerySelectDialog so the file can be added to
     * a gallery.
     */
    private void confirmRemoveFromGallery(final int position, final String fileName)
    {
        if (galleryOffset > GalleryManager.MENU_TODAY) {

            DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button)
                {
                    if (button != DialogInterface.BUTTON_POSITIVE) {
                        return;
                    }

                    MediaItem pi = (MediaItem) items.get(position);
                    String fileName = pi.fileName;

                    // Galleries are loaded fresh from storage before editing, and saved only when
                    // the indexed gallery exists. The item is removed from this list either way.
                    GalleryManager manager = new GalleryManager((Activity) context);
                    manager.loadGalleries();
                    GalleryManager.Gallery gallery = manager.getGallery(galleryOffset - GalleryManager.MENU_TODAY - 1);
                    if (gallery != null) {
                        gallery.removePath(fileName);
                        manager.saveGalleries();
                    }

                    removeItem(position);

                    if (sourceType == 1) {
                        SelectVideoActivity svA = (SelectVideoActivity) context;
                        svA.removeVideoAt(position);
                        // The selection screen also reloads its gallery store after the removal.
                        svA.reloadGalleryStore();
                    } else if (sourceType == 2) {
                        VideoListActivity vlA = (VideoListActivity) context;
                        vlA.removeVideo(position);
                    }
                }

            };

            String msg = context.getResources().getString(R.string.remove_video_from_gallery);
            String str_yes = context.getResources().getString(R.string.yes);
            String str_no = context.getResources().getString(R.string.no);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg).setPositiveButton(str_yes, btnListener).setNegativeButton(str_no, btnListener).show();
        }
        else {

            // Only a SelectVideoActivity host reacts: it reloads the store when the dialog ended
            // with okay, and refreshes its gallery list when a gallery was added.
            GallerySelectDialog.SelectionListener listener = new GallerySelectDialog.SelectionListener() {

                public void onSelected(boolean okay, String galleryName, boolean added) {
                    if (sourceType == 1) {
                        SelectVideoActivity svA = (SelectVideoActivity) context;
                        if (okay) {
                            svA.reloadGalleryStore();
                        }
                        if (added) {
                            svA.refreshGalleries();
                        }
                    } else if (sourceType == 2) {
                        VideoListActivity vlA = (VideoListActivity) context;
                    }
                }

            };

            Activity activity = (Activity) context;
            GallerySelectDialog pDlg = new GallerySelectDialog();
            pDlg.start(activity, fileName, listener);
        }
    }

	private void showRenameDialog(final int position, final String fileName)
	{
		// Only one rename dialog can be open; every exit path of the listener dismisses it and
		// clears this field.
		if (renameDialog != null) return;

		renameDialog = new RenameDialog();
		RenameDialog.RenameListener listener = new RenameDialog.RenameListener() {

			public void onRenameChosen(String file, String newName) {
				// Empty or null names, an unchanged name, an existing target and a failed renameTo
				// all close the dialog and leave the file and list as they were. Only an existing
				// target shows a toast.
				if (newName == null || newName.isEmpty()) {
			        renameDialog.dismissDialog();
			        renameDialog = null;
					return;
				}

        		File oldFile = new File(file);
        		String path = oldFile.getParent();

        		if (oldFile.getName().equals(newName)) {
			        renameDialog.dismissDialog();
			        renameDialog = null;
        			return;
        		}

        		// The new file stays in the old file's directory; newName is used as the complete
        		// file name.
        		File newFile = new File(path + File.separator + newName);
        		if (newFile.exists()) {
        			Toast.makeText(context, "A file with this name already exists.", Toast.LENGTH_LONG).show();
			        renameDialog.dismissDialog();
			        renameDialog = null;
        			return;
        		}

        		if (!oldFile.renameTo(newFile)) {
			        renameDialog.dismissDialog();
			        renameDialog = null;
        			return;
        		}

				Activity activity = (Activity) context;

				// The holder is null if that position was never bound; the item and list are still
				// updated below.
				VideoRowHolder holder = holders.get(position);

				if (holder != null) {
					holder.fileName.setText(newName);
				}

				MediaItem pi = (MediaItem)items.get(position);
				pi.fileName = newFile.getAbsolutePath();
				pi.title = newName;

				// The old path is passed to start_activity.deleteVideoFile, and a media scan is
				// broadcast for the new file.
				start_activity.deleteVideoFile(activity, file);

				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			    Uri contentUri = Uri.fromFile(newFile);
			    mediaScanIntent.setData(contentUri);
			    activity.sendBroadcast(mediaScanIntent);

                // Rebinds visible rows from the updated item title.
                VideoListAdapter.this.notifyDataSetChanged();

			    renameDialog.dismissDialog();
			    renameDialog = null;
			}

		};

		renameDialog.show(
				(Activity)context,
				fileName, listener);
	}

	/**
	 * Removes by index, since the argument is an int, and refreshes the list view.
	 */
	public void removeItem(int index)
	{
		items.remove(index);
		notifyDataSetChanged();
	}

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Relies on selectedPosition set by showPopupMenu just before the menu appeared.
        MediaItem pi = (MediaItem) items.get(selectedPosition);

        switch (menuItem.getItemId()) {

            case R.id.itm_delete:
                confirmDelete(selectedPosition, pi.fileName);
                return true;

            case R.id.itm_rename:
                showRenameDialog(selectedPosition, pi.fileName);
                return true;

            case R.id.itm_gallery:
                confirmRemoveFromGallery(selectedPosition, pi.fileName);
                return true;
        }

        // Returns false for ids not handled here.
        return false;
    }

    /**
     * Caches one row's child views; getView keeps it in the row's tag.
     */
    private class VideoRowHolder
    {
        View rootView;
        ImageView thumbnail;
		TextView fileName;
		TextView duration;
		TextView size;
		TextView resolution;
		ImageView menuButton;
        RelativeLayout mainLayout;
	}
}
